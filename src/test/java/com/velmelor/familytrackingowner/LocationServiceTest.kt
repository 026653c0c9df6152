package com.velmelor.familytrackingowner

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.work.WorkInfo
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class LocationServiceTest {
    private val app get() = TestSupport.app
    private val lm get() = app.getSystemService(LocationManager::class.java)

    @Before fun setUp() {
        TestSupport.start()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    private fun fix(lat: Double, acc: Float) = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = 90.4; accuracy = acc; time = (lat * 1e6).toLong(); elapsedRealtimeNanos = time * 1_000_000 }
    private fun send(l: Location) { shadowOf(lm).simulateLocation(l); shadowOf(Looper.getMainLooper()).idle() }
    private fun tripPoints() = TripStore(app).use { t -> t.points("user-1", t.active("user-1")!!.getString("id")).map { it.lat to it.at } }
    private fun stoppedService() = shadowOf(app).nextStoppedService?.component?.className

    @Test fun collectsInForegroundUntilItsStopAction() {
        SharingConsent.allow(app, "user-1", "adult")
        TripStore(app).use { it.start("user-1", "বাড়ি") }
        val service = Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1)
        val action = shadowOf(service.get()).lastForegroundNotification.actions.single()
        assertEquals("Stop", action.title)
        val l = fix(23.7, 5f)
        send(l)
        assertEquals(l.latitude to l.time, TravelState.lastLocation!!.let { it.latitude to it.time })
        assertEquals(listOf(l.latitude to l.time), tripPoints())
        service.withIntent(shadowOf(action.actionIntent).savedIntent).startCommand(0, 2)
        assertEquals(false, SharingConsent.enabled(app))
        assertEquals(LocationService::class.java.name, stoppedService())
        service.destroy()
        send(fix(23.8, 5f))
        assertEquals(null, TravelState.lastLocation)
    }

    @Test fun stopsAtOnceWithoutTheSignedInUsersConsent() {
        val none = Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1).get()
        SharingConsent.allow(app, "user-1", "guardian")
        TestSupport.signIn("user-2")
        val other = Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1).get()
        for (s in listOf(none, other)) assertEquals(true to null, shadowOf(s).isStoppedBySelf to shadowOf(s).lastForegroundNotification)
    }

    @Test fun sharingScreenStopTurnsConsentOffAndCancelsSync() {
        SharingConsent.allow(app, "user-1", "adult")
        CommunicationNotifications.enqueue(app, "register", "{}", "tracking-sync-user-1")
        val screen = Robolectric.buildActivity(SharingSettingsActivity::class.java).setup().get()
        screen.text("এই ফোনে শেয়ারিং চালু আছে")
        screen.text("লোকেশন শেয়ারিং বন্ধ করুন").performClick()
        assertEquals(false, SharingConsent.enabled(app))
        assertEquals(LocationService::class.java.name, stoppedService())
        assertEquals(listOf(WorkInfo.State.CANCELLED), TestSupport.runWork("tracking-sync-user-1"))
        screen.text("এই ফোনে শেয়ারিং বন্ধ আছে")
    }
}
