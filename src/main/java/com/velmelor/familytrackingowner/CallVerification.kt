package com.velmelor.familytrackingowner

import android.content.Context
import java.time.Instant
import org.json.JSONObject

/** Checks with the server that a pushed call still rings before the phone rings for it. */
object CallVerification {
    private fun prefs(c: Context) = c.getSharedPreferences("fto_communication", Context.MODE_PRIVATE)

    /** Milliseconds until expires_at; 0 when it is missing, unreadable or past. */
    fun remaining(p: Map<String, String>): Long = try {
        (Instant.parse(p["expires_at"]).toEpochMilli() - System.currentTimeMillis()).coerceAtLeast(0L)
    } catch (_: Exception) { 0L }

    fun isClosed(c: Context, id: String): Boolean =
        prefs(c).getBoolean("handled_$id", false) || prefs(c).getStringSet("closed_calls", emptySet())?.contains(id) == true

    fun receipt(c: Context, p: Map<String, String>, state: String) = CommunicationNotifications.enqueue(c, "call_receipt",
        JSONObject(p).put("receipt_state", state).put("device_received_at", Instant.ofEpochMilli(System.currentTimeMillis()).toString()).toString(),
        "call-receipt-${p["call_id"]}-$state")

    /** The call as the server holds it now, over the pushed payload. */
    fun snapshot(c: Context, call: Map<String, String>): Map<String, String> {
        val state = CommunicationApi.rpc(c, "ft_call_state", JSONObject().put("p_call", call["call_id"]), call["recipient_id"].orEmpty()) as JSONObject
        return call + state.keys().asSequence().associateWith { state.optString(it) }
    }

    fun canRing(s: Map<String, String>): Boolean = s["status"] == "ringing" && remaining(s) > 0

    fun terminal(c: Context, s: Map<String, String>) {
        val id = s["call_id"] ?: return
        prefs(c).edit().putStringSet("closed_calls", prefs(c).getStringSet("closed_calls", emptySet()).orEmpty() + id).commit()
        CommunicationNotifications.cancel(c, id); CommunicationNotifications.cancel(c, "verify-$id")
    }

    /** The service's check, run once from the verify_call job when the service could not start. */
    fun verifyFallback(c: Context, raw: Map<String, String>) {
        val id = raw["call_id"] ?: return
        if (raw["recipient_id"] != CommunicationApi.userId(c) || isClosed(c, id)) return
        val s = snapshot(c, raw)
        if (!canRing(s)) { receipt(c, raw, "stale"); terminal(c, s) }
        else receipt(c, raw, if (CommunicationNotifications.incoming(c, s, remaining(s))) "posted" else "blocked")
    }
}
