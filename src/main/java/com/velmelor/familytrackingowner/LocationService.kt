package com.velmelor.familytrackingowner

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder

/** Collects this phone's location in the foreground while sharing consent is on. */
class LocationService : Service(), LocationListener {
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
            getSystemService(LocationManager::class.java).requestLocationUpdates(LocationManager.GPS_PROVIDER, 10_000L, 0f, this, mainLooper)
        } catch (_: Exception) { stopSelf() }
        return START_STICKY
    }

    override fun onLocationChanged(l: Location) {
        TravelState.lastLocation = l
        val uid = CommunicationApi.userId(this)
        if (uid.isNotBlank()) TripStore(this).use { it.add(uid, l) }
    }

    override fun onDestroy() {
        getSystemService(LocationManager::class.java).removeUpdates(this)
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
