/*
 * Sends the power-disconnected broadcast and checks how the app acts on the alert settings kept as
 * JSON in fto_alert_settings. With charger_disconnect on, it posts notification 8611, records a
 * charger_disconnected device event for user-1 on StubServer and sets suppress_fall_until_ms in
 * fto_safety. With the setting off, the JSON unreadable, or a disconnect 2 000 ms earlier, it does
 * none of these. unplug idles the main looper after the broadcast so that the receiver has run
 * before any assert.
 */
package com.velmelor.familytrackingowner

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Looper
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import com.velmelor.familytrackingowner.TestSupport.app
import com.velmelor.familytrackingowner.TestSupport.state

@RunWith(AppTestRunner::class)
class PowerEventReceiverTest {
    private val alerts get() = app.getSharedPreferences("fto_alert_settings", 0)
    private val manager get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private fun suppressUntil() = app.getSharedPreferences("fto_safety", 0).getLong("suppress_fall_until_ms", 0)

    @Before fun setUp() {
        TestSupport.start()
        // clear() also drops any last_power_disconnect_ms left by an earlier test, so the first
        // unplug is not taken as a repeat.
        alerts.edit().clear().putString("json", """{"charger_disconnect":true,"sound_enabled":false,"vibration_enabled":false}""").commit()
    }

    private fun unplug() {
        app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun disconnectAlertsRecordsEventAndQuietsFallDetection() {
        val before = System.currentTimeMillis()
        unplug()
        val n = manager.getNotification(8611)
        assertEquals("Charger Disconnected", n.extras.getString(Notification.EXTRA_TITLE))
        TestSupport.until { state().getJSONArray("device_events").length() == 1 }
        val e = state().getJSONArray("device_events").getJSONObject(0)
        assertEquals(listOf("charger_disconnected", "user-1", Build.MANUFACTURER + " " + Build.MODEL),
            listOf(e.getString("p_event_type"), e.getString("user"), e.getString("p_device_name")))
        // Fall detection is quieted for 10 s from the unplug: an unplug at time t must store t +
        // 10 000, where t lies between before and now.
        assertTrue(suppressUntil() in before + 10_000..System.currentTimeMillis() + 10_000)
    }

    @Test fun rules_offOrUnreadableSettingsAndRepeatsWithin2500msDoNothing() {
        for (json in listOf("""{"charger_disconnect":false}""", "not json")) {
            alerts.edit().putString("json", json).commit()
            unplug()
            assertNull(manager.getNotification(8611))
            assertEquals(0L, suppressUntil())
        }
        alerts.edit().putString("json", """{"charger_disconnect":true,"sound_enabled":false,"vibration_enabled":false}""").commit()
        for ((ago, fires) in listOf(2_000L to false, 2_600L to true)) {
            alerts.edit().putLong("last_power_disconnect_ms", System.currentTimeMillis() - ago).commit()
            unplug()
            assertEquals(fires, manager.getNotification(8611) != null)
            assertEquals(fires, suppressUntil() > 0)
        }
        // Of all the unplugs in this test, only the one 2 600 ms after the last disconnect got
        // through, so exactly one event reaches the server.
        TestSupport.until { state().getJSONArray("device_events").length() == 1 }
    }
}
