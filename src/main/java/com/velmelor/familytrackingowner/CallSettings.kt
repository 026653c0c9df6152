package com.velmelor.familytrackingowner

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import org.json.JSONObject

/** What this device lets the call notifications do; sent to the server as push diagnostics. */
object CallSettings {
    fun status(c: Context): JSONObject = JSONObject()
        .put("notifications", CommunicationNotifications.allowed(c))
        .put("full_screen", Build.VERSION.SDK_INT < 34 || c.getSystemService(NotificationManager::class.java).canUseFullScreenIntent())
        .put("sdk", Build.VERSION.SDK_INT)
}
