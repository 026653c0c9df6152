package com.velmelor.familytrackingowner

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** The launcher: opens the native screens. */
class MainActivity : Activity() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val c = this
        val l = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 48, 32, 32) }
        l.addView(TextView(c).apply { text = "Family Tracking"; textSize = 26f; setTextColor(Color.rgb(21, 61, 145)) })
        l.addView(TextView(c).apply { text = "পরিবারের সঙ্গে যুক্ত থাকুন"; textSize = 16f; setTextColor(Color.DKGRAY); setPadding(0, 8, 0, 32) })
        l.addView(Button(c).apply { text = "অফলাইন গ্রুপ কথা"; setOnClickListener { startActivity(Intent(c, OfflineTalkActivity::class.java)) } })
        l.addView(Button(c).apply { text = "লোকেশন শেয়ারিং"; setOnClickListener { startActivity(Intent(c, SharingSettingsActivity::class.java)) } })
        setContentView(ScrollView(c).apply { setBackgroundColor(Color.WHITE); isFillViewport = true; addView(l) })
        // Opening the app is when a package bought online reaches this phone: the grant is asked for once.
        if (state == null && CommunicationApi.userId(c).isNotBlank()) Thread { PackageAccess.refresh(applicationContext) }.start()
    }
}
