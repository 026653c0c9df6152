/*
 * Shows a full-screen incoming call screen over the lock screen, built from the JSON payload extra
 * and rebuilt whenever a new intent arrives. render keeps the payload as a string map in call and
 * builds the views in code. The check runnable polls every 500 ms on the main looper until it
 * closes the screen, and onDestroy removes it.
 */
package com.velmelor.familytrackingowner

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Instant
import org.json.JSONObject

class IncomingCallActivity : Activity() {
    private val handler=Handler(Looper.getMainLooper())
    private var call:Map<String,String> = emptyMap()
    // Closes the screen once the call expires, is handled or is closed elsewhere.
    private val check=object:Runnable{override fun run(){val id=call["call_id"]?:return; val p=getSharedPreferences("fto_communication",MODE_PRIVATE)
        // A missing or unparseable expires_at makes Instant.parse throw, and that closes the
        // screen instead of leaving it polling forever.
        val active=try{Instant.parse(call["expires_at"]).toEpochMilli()>System.currentTimeMillis()}catch(_:Exception){finish();return}
        if(!active||p.getBoolean("handled_$id",false)||p.getStringSet("closed_calls",emptySet())?.contains(id)==true)finish() else handler.postDelayed(this,500)}}
    /**
     * API 27 and later use the activity methods, while older releases need the window flags to
     * show over the lock screen and turn the screen on.
     */
    override fun onCreate(state:Bundle?){super.onCreate(state); if(Build.VERSION.SDK_INT>=27){setShowWhenLocked(true);setTurnScreenOn(true)} else window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON); window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); render(intent)}
    override fun onNewIntent(intent:Intent){super.onNewIntent(intent);setIntent(intent);render(intent)}
    private fun render(i:Intent){ val json=try{JSONObject(i.getStringExtra("payload")?:"{}")}catch(_:Exception){finish();return}
        // Every JSON value is read with optString, so nested objects or arrays end up as their
        // text form.
        call=json.keys().asSequence().associateWith{json.optString(it)}
        // The screen closes unless the payload is addressed to the current user and carries a call
        // id.
        if(call["recipient_id"]!=CommunicationApi.userId(this)||call["call_id"].isNullOrBlank()){finish();return}
        val root=LinearLayout(this).apply{orientation=LinearLayout.VERTICAL; gravity=Gravity.CENTER; setPadding(32,48,32,48); setBackgroundColor(Color.rgb(8,29,54))}
        fun t(s:String,size:Float)=TextView(this).apply{text=s;this.textSize=size;setTextColor(Color.WHITE);gravity=Gravity.CENTER;setPadding(0,16,0,24)}.also{root.addView(it)}
        t("Family Tracking",20f); t(call["sender_name"]?:"Family Member",32f); t(if(call["kind"]=="video")"ইনকামিং ভিডিও কল" else "ইনকামিং অডিও কল",22f)
        root.addView(Button(this).apply{text="☎ কল ধরুন";setOnClickListener{try{CommunicationNotifications.openCall(this@IncomingCallActivity,call,"answer")}catch(_:Exception){}; finish()}})
        // Marks the call handled, then queues a decline job keyed decline-<id>. The non-null
        // assertion holds because render already rejected blank call ids.
        root.addView(Button(this).apply{text="কল প্রত্যাখ্যান";setOnClickListener{val id=call["call_id"]!!; CommunicationNotifications.handled(this@IncomingCallActivity,id); CommunicationNotifications.enqueue(this@IncomingCallActivity,"decline",JSONObject(call).toString(),"decline-$id"); finish()}})
        // Removing any pending check first keeps a single polling loop when render runs again from
        // onNewIntent.
        setContentView(root); handler.removeCallbacks(check); handler.post(check)}
    override fun onDestroy(){handler.removeCallbacks(check);super.onDestroy()}
}
