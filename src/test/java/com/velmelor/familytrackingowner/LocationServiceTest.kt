/*
 * Runs LocationService against simulated GPS fixes and accelerometer events. It checks that the
 * service works only under the signed-in user's sharing consent and stores fixes in TripStore's
 * active trip and in TravelState. The fixes are queued for the "tracking-sync-<user>" job and sent
 * in order once the server is reachable. The foreground Stop action and the sharing screen's stop
 * button both turn consent off and stop the service. A detected fall is reported once as a device
 * event unless it is suppressed.
 */
package com.velmelor.familytrackingowner

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import stubs.StubServer

@RunWith(AppTestRunner::class)
class LocationServiceTest {
    private val app get() = TestSupport.app
    private val lm get() = app.getSystemService(LocationManager::class.java)

    @Before fun setUp() {
        TestSupport.start()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /**
     * time is derived from latitude, so 23.7 gives 23 700 000 ms, and the elapsed-realtime nanos
     * are that times 1 000 000; a higher latitude gives a later fix.
     */
    private fun fix(lat: Double, acc: Float) = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = 90.4; accuracy = acc; time = (lat * 1e6).toLong(); elapsedRealtimeNanos = time * 1_000_000 }
    /**
     * Idling the main looper delivers the fix before the test reads any state.
     */
    private fun send(l: Location) { shadowOf(lm).simulateLocation(l); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Lists the active trip's points as latitude and time pairs, and fails when no trip is active.
     */
    private fun tripPoints() = TripStore(app).use { t -> t.points("user-1", t.active("user-1")!!.getString("id")).map { it.lat to it.at } }
    private fun start() = Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1)
    private fun stoppedService() = shadowOf(app).nextStoppedService?.component?.className

    @Test fun collectsInForegroundUntilItsStopAction() {
        SharingConsent.allow(app, "user-1", "adult")
        val service = start()
        // Starting the service opens a trip named with today's date.
        assertEquals(LocalDate.now().toString(), TripStore(app).use { it.active("user-1")!!.getString("name") })
        val action = shadowOf(service.get()).lastForegroundNotification.actions.single()
        assertEquals("Stop", action.title)
        val l = fix(23.7, 5f)
        send(l)
        assertEquals(l.latitude to l.time, TravelState.lastLocation!!.let { it.latitude to it.time })
        assertEquals(listOf(l.latitude to l.time), tripPoints())
        // Delivers the Stop action's saved intent to the running service as a second start.
        service.withIntent(shadowOf(action.actionIntent).savedIntent).startCommand(0, 2)
        assertEquals(false, SharingConsent.enabled(app))
        assertEquals(LocationService::class.java.name, stoppedService())
        // After destroy the trip is closed, and later fixes are no longer recorded.
        service.destroy()
        assertEquals(null, TripStore(app).use { it.active("user-1") })
        send(fix(23.8, 5f))
        assertEquals(null, TravelState.lastLocation)
    }

    @Test fun fixesStayQueuedWithoutConnectionAndAreSentInOrderWhenItIsBack() {
        SharingConsent.allow(app, "user-1", "adult"); start()
        // With the server unreachable, the sync job ends ENQUEUED for a retry and both fixes stay
        // pending.
        StubServer.reachable = false
        send(fix(23.7, 5f)); send(fix(23.8, 500f))
        assertEquals(listOf(WorkInfo.State.ENQUEUED), TestSupport.runWork("tracking-sync-user-1"))
        assertEquals(2, TravelState.status(app).getInt("pending"))
        assertTrue(TravelState.status(app).getString("last_sync").startsWith("সিঙ্ক হয়নি"))
        StubServer.reachable = true
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), TestSupport.runWork("tracking-sync-user-1"))
        val rows = TestSupport.state().getJSONObject("locations").getJSONObject("user-1").let { r -> r.keys().asSequence().map(r::getJSONObject).toList() }
        // Rows arrive in the order sent, and the 500 m fix is sent like the precise one.
        assertEquals(listOf(23.7 to 5.0, 23.8 to 500.0), rows.map { it.getDouble("p_latitude") to it.getDouble("p_accuracy") })
        assertEquals(0 to true, TravelState.status(app).let { it.getInt("pending") to it.getString("last_sync").startsWith("সর্বশেষ সিঙ্ক") })
    }

    @Test fun aFixWhileSignedOutIsNotQueued() {
        SharingConsent.allow(app, "user-1", "adult"); start()
        // An empty user id means signed out: the fix is neither counted as pending nor queued
        // under a sync name with an empty user.
        TestSupport.signIn("")
        send(fix(23.7, 5f))
        TestSupport.signIn("user-1")
        assertEquals(0, TravelState.status(app).getInt("pending"))
        assertEquals(emptyList<WorkInfo>(), WorkManager.getInstance(app).getWorkInfosForUniqueWork("tracking-sync-").get())
    }

    @Test fun aFallRaisesOneEmergencyEventUnlessChargerPullQuietedIt() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        // Registers an accelerometer so the service has one to listen to once it starts.
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { sensors.addSensor(it) }
        SharingConsent.allow(app, "user-1", "adult"); start()
        // This fix gives the fall event its location.
        send(fix(23.7, 5f))
        // A free fall of 150 ms, then a 3 g hit.
        fun fall(at: Long) = listOf(0.1 to 0L, 0.1 to 150L, 3.0 to 300L).forEach { (g, ms) -> sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(accelerometer).setValues(floatArrayOf(0f, 0f, (g * SensorManager.GRAVITY_EARTH).toFloat())).setTimestamp((at + ms) * 1_000_000).build()) }
        val safety = app.getSharedPreferences("fto_safety", 0)
        // A suppression time 10 s ahead makes the first fall be ignored.
        safety.edit().putLong("suppress_fall_until_ms", System.currentTimeMillis() + 10_000).commit()
        fall(1_000)
        safety.edit().clear().commit()
        // With suppression cleared, the fall at 200 s is reported, and the sync job carries it to
        // device_events.
        fall(200_000)
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), TestSupport.runWork("tracking-sync-user-1"))
        val events = TestSupport.state().getJSONArray("device_events")
        assertEquals(1, events.length())
        assertEquals("fall_detected" to 23.7, events.getJSONObject(0).let { it.getString("p_event_type") to it.getJSONObject("p_details").getJSONObject("location").getDouble("latitude") })
        assertEquals(0, TravelState.status(app).getInt("emergencies"))
    }

    @Test fun stopsAtOnceWithoutTheSignedInUsersConsent() {
        val none = Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1).get()
        // Consent given by user-1 as guardian does not cover user-2 once user-2 signs in.
        SharingConsent.allow(app, "user-1", "guardian")
        TestSupport.signIn("user-2")
        val other = Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1).get()
        // Both services stop themselves without ever going foreground.
        for (s in listOf(none, other)) assertEquals(true to null, shadowOf(s).isStoppedBySelf to shadowOf(s).lastForegroundNotification)
    }

    @Test fun sharingScreenStopTurnsConsentOffAndCancelsSync() {
        SharingConsent.allow(app, "user-1", "adult")
        // Queues a job under the sync name so that its cancellation can be seen.
        CommunicationNotifications.enqueue(app, "register", "{}", "tracking-sync-user-1")
        val screen = Robolectric.buildActivity(SharingSettingsActivity::class.java).setup().get()
        screen.text("এই ফোনে শেয়ারিং চালু আছে")
        // Stopping from the screen turns consent off, stops the service and cancels the pending
        // sync, after which the label shows the off text.
        screen.text("লোকেশন শেয়ারিং বন্ধ করুন").performClick()
        assertEquals(false, SharingConsent.enabled(app))
        assertEquals(LocationService::class.java.name, stoppedService())
        assertEquals(listOf(WorkInfo.State.CANCELLED), TestSupport.runWork("tracking-sync-user-1"))
        screen.text("এই ফোনে শেয়ারিং বন্ধ আছে")
    }
}
