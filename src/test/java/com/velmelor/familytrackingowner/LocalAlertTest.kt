/*
 * Checks that LocalAlertEngine raises only the channels asked for: a notification, a ringtone
 * through MediaPlayer, and vibration. A safety push carries an event id. The job it queues,
 * "safety-<id>", fetches that event from StubServer and raises it with the alert settings stored
 * in "fto_alert_settings".
 */
package com.velmelor.familytrackingowner

import android.app.Notification
import android.app.NotificationManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Vibrator
import androidx.work.WorkInfo.State
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State.STARTED
import stubs.StubServer

@RunWith(AppTestRunner::class)
class LocalAlertTest {
    private val app get() = TestSupport.app
    /**
     * Holds every MediaPlayer the app creates, so sound counts as playing if any of them has
     * started.
     */
    private val players = mutableListOf<MediaPlayer>()
    private fun notes() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private fun sounding() = players.any { shadowOf(it).state == STARTED }
    private fun vibrating() = shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating

    @Before fun setUp() {
        TestSupport.start()
        // The ringtone plays through a MediaPlayer, and only when its stream is not muted.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        ShadowMediaPlayer.setCreateListener { p, _ -> players += p }
        // Sets every stream from 0 to 10 to volume 5, so no ringtone stream is muted.
        for (s in 0..10) app.getSystemService(AudioManager::class.java).setStreamVolume(s, 5, 0)
    }

    @Test fun firesOnlyWhatIsAsked() {
        // As the two calls show, the last three flags are sound, vibration and notification.
        LocalAlertEngine.fireConfigured(app, "T", "X", 1, false, false, true)
        assertEquals(listOf("T" to "X"), notes().map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT) })
        assertEquals(false to false, sounding() to vibrating())
        LocalAlertEngine.fireConfigured(app, "T", "X", 2, true, true, false)
        // The second call posts no notification, so the count stays at one.
        assertEquals(1, notes().size)
        assertEquals(true to true, sounding() to vibrating())
    }

    private fun verify(id: String, sound: Boolean, vibration: Boolean, notification: Boolean): List<State> {
        // The settings are one JSON string under "json", committed before the push is handled.
        app.getSharedPreferences("fto_alert_settings", 0).edit().putString("json", JSONObject()
            .put("sound_enabled", sound).put("vibration_enabled", vibration).put("notification_enabled", notification).toString()).commit()
        TestSupport.push(mapOf("event_id" to id))
        return TestSupport.runWork("safety-$id")
    }

    @Test fun safetyPushRaisesFetchedEventWithUsersOptions() {
        StubServer.seed("safety_events", """{"id":"e1","user_id":"user-1","title":"পড়ে গেছে","message":"সাহায্য দরকার"}""")
        // With sound off, the fetched title and message are shown and only vibration runs.
        assertEquals(listOf(State.SUCCEEDED), verify("e1", false, true, true))
        assertEquals(listOf("পড়ে গেছে" to "সাহায্য দরকার"), notes().map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT) })
        assertEquals(false to true, sounding() to vibrating())
        StubServer.seed("safety_events", """{"id":"e2","user_id":"user-1","title":"A","message":"B"}""")
        assertEquals(listOf(State.SUCCEEDED), verify("e2", true, true, false))
        // With notifications off, sound still plays and no second notification is posted.
        assertEquals(true to 1, sounding() to notes().size)
    }

    @Test fun unknownEventFailsWithoutRetryOrAlert() {
        // An event unknown to the server fails the job outright and raises nothing.
        assertEquals(listOf(State.FAILED), verify("nope", true, true, true))
        assertEquals(Triple(0, false, false), Triple(notes().size, sounding(), vibrating()))
    }
}
