/*
 * Holds process-wide tracking state: the device's latest location and a concurrent map of peers'
 * last points, keyed by id. receive validates and stores a copy; lost marks a peer disconnected
 * and withdraw drops it. peerJson exports copies with their age, and status builds a snapshot from
 * the offline store, the trip store and preferences.
 */
package com.velmelor.familytrackingowner

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object TravelState {
    @Volatile var lastLocation: Location? = null
    private val peers = ConcurrentHashMap<String, JSONObject>()

    /**
     * Any exception from the location service reports false.
     */
    fun gps(c: Context) = runCatching {
        val l = c.getSystemService(LocationManager::class.java)
        if (Build.VERSION.SDK_INT >= 28) l.isLocationEnabled
        else l.isProviderEnabled(LocationManager.GPS_PROVIDER) || l.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }.getOrDefault(false)

    /**
     * The flag is keyed by user id, so each user has their own setting, defaulting to off.
     */
    fun sharing(c: Context) = c.getSharedPreferences("fto_travel", Context.MODE_PRIVATE).getBoolean("share-${CommunicationApi.userId(c)}", false)
    fun setSharing(c: Context, v: Boolean) = c.getSharedPreferences("fto_travel", Context.MODE_PRIVATE).edit().putBoolean("share-${CommunicationApi.userId(c)}", v).apply()

    /**
     * Speed is converted from m/s to km/h by ×3.6. Missing accuracy or speed is written as JSON
     * null.
     */
    fun point(l: Location): JSONObject = JSONObject()
        .put("latitude", l.latitude).put("longitude", l.longitude)
        .put("accuracy", if (l.hasAccuracy()) l.accuracy.toDouble() else JSONObject.NULL)
        .put("captured_at", l.time)
        .put("speed_kmh", if (l.hasSpeed()) l.speed * 3.6 else JSONObject.NULL)

    fun status(c: Context): JSONObject {
        val uid = CommunicationApi.userId(c)
        val (pending, emergencies) = OfflineLocationStore(c).use { store -> store.count(uid) to store.pendingEvents(uid).size }
        // Empty string when the user has no open trip.
        val trip = TripStore(c).use { trips -> trips.active(uid)?.optString("id") ?: "" }
        return JSONObject().put("gps", gps(c))
            .put("permission", c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            .put("pending", pending).put("emergencies", emergencies).put("captured_at", lastLocation?.time ?: 0L).put("trip", trip)
            .put("last_sync", c.getSharedPreferences("fto_offline", Context.MODE_PRIVATE).getString("last_sync_status", "\u098f\u0996\u09a8\u0993 \u09b8\u09bf\u0999\u09cd\u0995 \u09b9\u09df\u09a8\u09bf"))
    }

    fun receive(id: String, name: String, p: JSONObject): Boolean {
        val lat = p.optDouble("latitude", Double.NaN); val lon = p.optDouble("longitude", Double.NaN)
        if (!lat.isFinite() || !lon.isFinite() || lat !in -90.0..90.0 || lon !in -180.0..180.0) return false
        // Stores a copy, so later changes to p do not reach the map. Elapsed realtime is not moved
        // by wall-clock changes.
        peers[id] = JSONObject(p.toString()).put("id", id).put("name", name.take(40))
            .put("received_elapsed", SystemClock.elapsedRealtime()).put("connected", true)
        return true
    }
    /**
     * computeIfPresent leaves unknown ids absent instead of adding them.
     */
    fun lost(id: String) { peers.computeIfPresent(id) { _, p -> JSONObject(p.toString()).put("connected", false) } }
    fun withdraw(id: String) { peers.remove(id) }
    fun peerJson(): JSONArray = JSONArray().apply {
        // Age is in whole seconds, truncated. A peer received 2500 ms ago shows 2.
        peers.values.forEach { p -> put(JSONObject(p.toString()).put("age_seconds", (SystemClock.elapsedRealtime() - p.optLong("received_elapsed")) / 1000)) }
    }
    fun clear() { lastLocation = null; peers.clear() }
    fun disconnectAll() { peers.keys.forEach { lost(it) } }
}
