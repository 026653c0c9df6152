package com.velmelor.familytrackingowner

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.VibrationEffect
import android.os.Vibrator

/** Raises an alert on this phone: a notification, the default alert sound and vibration, each only when asked. */
object LocalAlertEngine {
    fun fireConfigured(c: Context, title: String, text: String, id: Int, sound: Boolean, vibration: Boolean, notification: Boolean) {
        if (notification) try {
            val manager = c.getSystemService(NotificationManager::class.java)
            // The channel stays silent: sound and vibration follow the user's own options below.
            manager.createNotificationChannel(NotificationChannel("ft_alerts", "সতর্কতা", NotificationManager.IMPORTANCE_HIGH).apply { setSound(null, null); enableVibration(false) })
            manager.notify(id, Notification.Builder(c, "ft_alerts").setSmallIcon(R.drawable.ic_communication).setContentTitle(title).setContentText(text)
                .setCategory(Notification.CATEGORY_ALARM).setAutoCancel(true).build())
        } catch (_: Exception) {}
        if (sound) try {
            RingtoneManager.getRingtone(c, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
                ?.apply { audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build() }?.play()
        } catch (_: Exception) {}
        if (vibration) try {
            c.getSystemService(Vibrator::class.java).vibrate(VibrationEffect.createWaveform(longArrayOf(0, 600, 250, 600), -1))
        } catch (_: Exception) {}
    }
}
