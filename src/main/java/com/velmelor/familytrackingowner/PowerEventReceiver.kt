/*
 * Reacts to the charger being unplugged when the saved alert settings enable it. It debounces
 * repeats, mutes fall detection for ten seconds through a shared preference, and raises a local
 * alert. It then reports the event to a server RPC on a background thread, and only if a session
 * token is stored.
 */
package com.velmelor.familytrackingowner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class PowerEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_POWER_DISCONNECTED) return
        val prefs = context.getSharedPreferences("fto_alert_settings", Context.MODE_PRIVATE)
        // Missing or malformed JSON becomes an empty object, so every option takes its default and
        // the charger alert stays off.
        val settings = try { JSONObject(prefs.getString("json", "{}") ?: "{}") } catch (e: Exception) { JSONObject() }
        if (!settings.optBoolean("charger_disconnect", false)) return
        val now = System.currentTimeMillis()
        // Ignore repeated disconnect broadcasts arriving in quick succession
        if (now - prefs.getLong("last_power_disconnect_ms", 0) < 2_500) return
        // The time is saved only for accepted events, so broadcasts at 1,000, 3,000 and 4,000 ms
        // fire at 1,000 and 4,000.
        prefs.edit().putLong("last_power_disconnect_ms", now).apply()
        // Pulling the cable can jolt the phone; keep fall detection quiet for a moment
        context.getSharedPreferences("fto_safety", Context.MODE_PRIVATE).edit()
            .putLong("suppress_fall_until_ms", now + 10_000).apply()
        LocalAlertEngine.fireConfigured(context, "Charger Disconnected", "The charger was disconnected from this phone.", 8611, settings.optBoolean("sound_enabled", true), settings.optBoolean("vibration_enabled", true), settings.optBoolean("notification_enabled", true))
        // finish in the finally block releases the broadcast even if record throws.
        val pending = goAsync()
        Thread { try { record(context) } finally { pending.finish() } }.start()
    }
    private fun record(context: Context) {
        val token = context.getSharedPreferences("fto_session", Context.MODE_PRIVATE).getString("token", null) ?: return
        try {
            val connection = URL("https://project.example/rest/v1/rpc/record_my_device_event").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"; connection.doOutput = true; connection.connectTimeout = 8_000; connection.readTimeout = 8_000
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("apikey", "YOUR_SUPABASE_PUBLISHABLE_KEY")
            connection.setRequestProperty("Authorization", "Bearer $token")
            JSONObject().put("p_event_type", "charger_disconnected").put("p_device_name", Build.MANUFACTURER + " " + Build.MODEL).put("p_sim_fingerprint", JSONObject.NULL).put("p_details", JSONObject().put("source", "android_power_receiver")).let { connection.outputStream.use { stream -> stream.write(it.toString().toByteArray()) } }
            (if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream)?.close()
        } catch (e: Exception) {
        }
    }
}
