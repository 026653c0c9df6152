/*
 * Checks TravelState: the status it reports for the signed-in account, the peers it keeps by id,
 * its last location and the per-user sharing switch. A peer's position is validated on receive,
 * copied rather than held by reference, and aged from its arrival. Peers are marked disconnected
 * by lost or disconnectAll and removed by withdraw or clear. setUp calls clear so that each test
 * starts with no peers and no last location.
 */
package com.velmelor.familytrackingowner

import android.Manifest
import android.location.Location
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(AppTestRunner::class)
class TravelStateTest {
    private val app get() = TestSupport.app
    private fun at(lat: Double, lon: Double) = JSONObject().put("latitude", lat).put("longitude", lon)
    private fun peers() = TravelState.peerJson().let { a -> (0 until a.length()).associate { a.getJSONObject(it).let { p -> p.getString("id") to p } } }

    @Before fun setUp() { TestSupport.start(); TravelState.clear() }

    @Test fun statusReportsTheSignedInAccountsQueueEventsAndTrip() {
        // The rows and events are split between user-1 and user-2, so the counts below show that
        // status counts only the signed-in account's entries.
        OfflineLocationStore(app).use { s ->
            s.add("user-1", JSONObject()); s.add("user-1", JSONObject()); s.add("user-2", JSONObject())
            s.addEvent("user-1", JSONObject().put("id", "e")); s.addEvent("user-2", JSONObject().put("id", "f"))
        }
        assertEquals("", TravelState.status(app).getString("trip"))
        assertFalse(TravelState.status(app).getBoolean("permission"))
        val trip = TripStore(app).use { it.start("user-1", "t") }
        TravelState.lastLocation = Location("gps").apply { time = 1234L }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val s = TravelState.status(app)
        // For user-1 this expects two queued rows, one event, the fix time 1234 from lastLocation,
        // the open trip's id, and permission true once fine location is granted.
        assertEquals(listOf(2, 1, 1234L, trip, true), listOf(s.getInt("pending"), s.getInt("emergencies"), s.getLong("captured_at"), s.getString("trip"), s.getBoolean("permission")))
        TestSupport.signIn("user-2")
        val o = TravelState.status(app)
        assertEquals(listOf(1, 1, ""), listOf(o.getInt("pending"), o.getInt("emergencies"), o.getString("trip")))
    }

    @Test fun peersAreCheckedCopiedAgedLostAndWithdrawn() {
        val p = at(23.8, 90.4)
        assertTrue(TravelState.receive("a", "n".repeat(50), p))
        p.put("latitude", 1.0)
        // Each of these is refused: no coordinates, a latitude above 90, a longitude below -180,
        // and a latitude that is not a number. b's -90 and 180 show that the bounds themselves are
        // accepted.
        listOf(JSONObject(), at(91.0, 0.0), at(0.0, -181.0), at(0.0, 0.0).put("latitude", "x"))
            .forEach { assertFalse(it.toString(), TravelState.receive("a", "bad", it)) }
        // Moving the main looper's clock on by 2.5 s ages a to 2 whole seconds (2500 / 1000 rounds
        // down), while b, received afterwards, is 0 seconds old.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertTrue(TravelState.receive("b", "B", at(-90.0, 180.0)))
        TravelState.lost("ghost")
        val seen = peers()
        assertEquals(setOf("a", "b"), seen.keys)
        val a = seen.getValue("a")
        // a kept 23.8 even though p was changed to 1.0 after receive, and its 50-character name
        // comes back cut to 40.
        assertEquals(listOf(23.8, 40, true, 2500L / 1000), listOf(a.getDouble("latitude"), a.getString("name").length, a.getBoolean("connected"), a.getLong("age_seconds")))
        assertEquals(0L, seen.getValue("b").getLong("age_seconds"))
        TravelState.lost("a"); TravelState.withdraw("b")
        // lost keeps a but marks it disconnected, lost on the unknown "ghost" added nothing, and
        // withdraw removes b entirely.
        assertEquals(listOf("a"), peers().keys.toList()); assertFalse(peers().getValue("a").getBoolean("connected"))
        assertTrue(TravelState.receive("a", "A", at(1.0, 1.0)))
        assertTrue(peers().getValue("a").getBoolean("connected"))
    }

    @Test fun disconnectAllKeepsPeersButClearForgetsThem() {
        TravelState.receive("a", "A", at(1.0, 1.0)); TravelState.receive("b", "B", at(2.0, 2.0))
        TravelState.lastLocation = Location("gps")
        TravelState.disconnectAll()
        assertEquals(mapOf("a" to false, "b" to false), peers().mapValues { it.value.getBoolean("connected") })
        TravelState.clear()
        assertEquals(0, TravelState.peerJson().length()); assertNull(TravelState.lastLocation)
    }

    @Test fun sharingToggleBelongsToTheSignedInUser() {
        assertFalse(TravelState.sharing(app))
        TravelState.setSharing(app, true)
        assertTrue(TravelState.sharing(app))
        TestSupport.signIn("user-2")
        assertFalse(TravelState.sharing(app))
        TestSupport.signIn("user-1")
        assertTrue(TravelState.sharing(app))
        TravelState.setSharing(app, false)
        assertFalse(TravelState.sharing(app))
    }
}
