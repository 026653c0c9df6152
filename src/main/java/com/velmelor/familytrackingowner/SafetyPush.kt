package com.velmelor.familytrackingowner

import android.content.Context
import org.json.JSONObject

/** A pushed safety event is fetched from the server, then raised with the user's alert options. */
object SafetyPush {
    fun verify(c: Context, eventId: String) {
        val event = CommunicationApi.rpc(c, "ft_safety_event", JSONObject().put("p_event", eventId), CommunicationApi.userId(c)) as JSONObject
        val settings = try {
            JSONObject(c.getSharedPreferences("fto_alert_settings", Context.MODE_PRIVATE).getString("json", "{}") ?: "{}")
        } catch (_: Exception) { JSONObject() }
        LocalAlertEngine.fireConfigured(c, event.optString("title", "Safety alert"), event.optString("message"),
            CommunicationNotifications.id("safety-$eventId"), settings.optBoolean("sound_enabled", true),
            settings.optBoolean("vibration_enabled", true), settings.optBoolean("notification_enabled", true))
    }
}
