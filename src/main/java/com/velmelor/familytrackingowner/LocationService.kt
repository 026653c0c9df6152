package com.velmelor.familytrackingowner

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.IBinder
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Collects this phone's location in the foreground while sharing consent is on: each fix is queued
 * for the tracking sync and kept in the day's trip, and the accelerometer watches for falls.
 */
class LocationService : Service(), LocationListener, SensorEventListener {
    private val impacts = ImpactDetector()
    private var tripUser = ""

    override fun onBind(i: Intent?): IBinder? = null

    override fun onStartCommand(i: Intent?, flags: Int, id: Int): Int {
        // The notification's Stop turns consent off, which also stops this service.
        if (i?.action == "STOP") { SharingConsent.stop(this); return START_NOT_STICKY }
        if (!SharingConsent.enabled(this)) { stopSelf(); return START_NOT_STICKY }
        try {
            getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel("ft_location", "লোকেশন শেয়ারিং", NotificationManager.IMPORTANCE_LOW))
            val stop = PendingIntent.getService(this, 742, Intent(this, LocationService::class.java).setAction("STOP"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val open = PendingIntent.getActivity(this, 741, Intent(this, SharingSettingsActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            startForeground(741, Notification.Builder(this, "ft_location").setSmallIcon(R.drawable.ic_communication)
                .setContentTitle("লোকেশন শেয়ারিং চালু").setContentText("Family Tracking এই ফোনের লোকেশন সংগ্রহ করছে").setContentIntent(open).setOngoing(true)
                .addAction(Notification.Action.Builder(null, "Stop", stop).build()).build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            OfflineLocationStore(this).use { it.migrateLegacyQueue(this) }
            tripUser = CommunicationApi.userId(this)
            TripStore(this).use { it.start(tripUser, LocalDate.now().toString()) }
            getSystemService(LocationManager::class.java).requestLocationUpdates(LocationManager.GPS_PROVIDER, 10_000L, 0f, this, mainLooper)
            getSystemService(SensorManager::class.java).run { getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let { registerListener(this@LocationService, it, SensorManager.SENSOR_DELAY_GAME) } }
        } catch (_: Exception) { stopSelf() }
        return START_STICKY
    }

    override fun onLocationChanged(l: Location) {
        TravelState.lastLocation = l
        val uid = CommunicationApi.userId(this)
        if (uid.isBlank()) return
        TripStore(this).use { it.add(uid, l) }
        val online = getSystemService(ConnectivityManager::class.java).activeNetwork != null
        OfflineLocationStore(this).use { it.add(uid, JSONObject().put("p_latitude", l.latitude).put("p_longitude", l.longitude)
            .put("p_accuracy", if (l.hasAccuracy()) l.accuracy.toDouble() else JSONObject.NULL).put("p_speed_kmh", if (l.hasSpeed()) l.speed * 3.6 else JSONObject.NULL)
            .put("p_battery", getSystemService(BatteryManager::class.java).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
            .put("p_captured_at", Instant.ofEpochMilli(l.time).toString()).put("p_device_online", online).put("is_offline", !online)) }
        sync(uid)
    }

    private fun sync(uid: String) = CommunicationNotifications.enqueue(this, "tracking_sync", "{}", "tracking-sync-$uid")

    /** A fall (free fall, then a hit) becomes an emergency event, unless a charger pull has quieted detection. */
    override fun onSensorChanged(e: SensorEvent) {
        val v = e.values
        if (!impacts.sample(sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]).toDouble() / SensorManager.GRAVITY_EARTH, e.timestamp / 1_000_000)) return
        val uid = CommunicationApi.userId(this)
        if (uid.isBlank() || System.currentTimeMillis() < getSharedPreferences("fto_safety", MODE_PRIVATE).getLong("suppress_fall_until_ms", 0)) return
        OfflineLocationStore(this).use { it.addEvent(uid, JSONObject().put("id", UUID.randomUUID().toString()).put("type", "fall_detected")
            .put("location", TravelState.lastLocation?.let(TravelState::point) ?: JSONObject.NULL).put("detected_at", Instant.now().toString())) }
        sync(uid)
    }

    override fun onAccuracyChanged(s: Sensor?, accuracy: Int) = Unit

    override fun onDestroy() {
        getSystemService(LocationManager::class.java).removeUpdates(this)
        getSystemService(SensorManager::class.java).unregisterListener(this)
        if (tripUser.isNotBlank()) TripStore(this).use { it.end(tripUser) }
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
