/*
 * Checks trip recording and analysis. TripStore keeps one open trip per user and takes only fixes
 * that have an accuracy of at most 100 m and a time not yet stored. LocationService passes its
 * updates into the open trip, and TravelAnalysis measures distance, splits fixes into segments and
 * finds stops. f places fixes along the meridian at longitude 90, so their spacing in metres can
 * be read straight from the test data.
 */
package com.velmelor.familytrackingowner

import android.location.Location
import com.velmelor.familytrackingowner.TravelAnalysis.Fix
import com.velmelor.familytrackingowner.TravelAnalysis.Stop
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AppTestRunner::class)
class TripTest {
    private val app get() = TestSupport.app
    /**
     * 180 / (6 371 000 × π) ≈ 8.99e-6 degrees is the arc of one metre on a sphere of Earth's mean
     * radius, so f(100.0, …) lies 100 m north of f(0.0, …).
     */
    private val metre = 180 / (6371000.0 * Math.PI) // one metre of latitude, in degrees
    private fun loc(lat: Double, at: Long, acc: Float? = 5f) =
        Location("gps").apply { latitude = lat; longitude = 90.0; time = at; acc?.let { accuracy = it } }
    private fun f(m: Double, at: Long, acc: Double = 5.0) = Fix(m * metre, 90.0, acc, at)

    @Before fun setUp() = TestSupport.start()

    @Test fun serviceFixesFillTheOpenTripAndGiveItsStop() {
        val service = Robolectric.buildService(LocationService::class.java).create().get()
        TripStore(app).use { t ->
            val trip = t.start("user-1", "School run")
            (0..3).forEach { service.onLocationChanged(loc(23.8, 1_000_000L + it * 60_000L)) }
            val points = t.points("user-1", trip)
            assertEquals(4, points.size)
            assertEquals(listOf(Stop(points.first(), points.last().at)), TravelAnalysis.stops(points))
            t.end("user-1")
            assertNull(t.active("user-1"))
        }
    }

    @Test fun pointsOnlyIntoTheOneOpenTripAndOnlyPreciseAndNew() {
        TripStore(app).use { t ->
            val id = t.start("u", "first")
            assertEquals(id, t.start("u", "second"))
            t.add("u", loc(1.0, 2, 100f)); t.add("u", loc(1.0, 2, 100f))
            t.add("u", loc(1.0, 3, 100.5f)); t.add("u", loc(1.0, 4, null))
            // Only the first add is kept: the repeat at time 2, the 100.5 m fix and the fix with
            // no accuracy are dropped, so exactly 100 m still passes.
            assertEquals(listOf(2L), t.points("u", id).map { it.at })
            t.end("u"); t.add("u", loc(1.0, 5))
            assertEquals(1, t.points("u", id).size)
            val next = t.start("u", "third")
            assertNotEquals(id, next)
            assertEquals(listOf(next, 2), listOf(t.active("u")!!.getString("id"), t.trips("u").length()))
        }
    }

    @Test fun distanceAndSegmentsSplitOnGapsJumpsAndBadFixes() {
        assertEquals(1.0, TravelAnalysis.distance(f(0.0, 0), f(1.0, 0)), 1e-6)
        val rows = listOf(
            f(0.0, 0), f(100.0, 10_000),           // 100 m in 10 s: one segment
            f(100.0, 130_001),                      // gap over 2 minutes
            f(800.0, 140_001),                      // 700 m in 10 s is impossible
            f(800.0, 260_001),                      // exactly 2 minutes later: same segment
            f(800.0, 260_001),                      // same time again: new segment
            f(1050.0, 261_001),                     // 250 m in 1 s is under the 300 m floor
            Fix(91.0, 0.0, 5.0, 5), Fix(0.0, 181.0, 5.0, 6), Fix(Double.NaN, 0.0, 5.0, 7),
            f(0.0, 8, 100.5), f(0.0, 9, -1.0))
        // The reversed input still comes out in time order. Rows with out-of-range or NaN
        // coordinates, or with an accuracy of 100.5 or -1, belong to no segment.
        assertEquals(listOf(listOf(0L, 10_000L), listOf(130_001L), listOf(140_001L, 260_001L), listOf(260_001L, 261_001L)),
            TravelAnalysis.segments(rows.reversed()).map { s -> s.map { it.at } })
    }

    @Test fun stopsNeedTwoMinutesWithinTheAccuracyRadius() {
        val rows = listOf(
            f(0.0, 0), f(10.0, 60_000), f(20.0, 120_000),       // stop of 2 minutes
            f(500.0, 150_000), f(500.0, 269_999),                // 1 ms short
            f(1000.0, 300_000, 30.0), f(1055.0, 360_000, 30.0), f(1000.0, 420_000)) // 55 m is inside 30+30 m; flushed at the end
        // The 500 m pair is 119 999 ms apart, so it is not a stop. The last stop ends at 420 000,
        // the time of the last fix, because the rows run out while it is still open.
        assertEquals(listOf(Stop(rows[0], 120_000), Stop(rows[5], 420_000)), TravelAnalysis.stops(rows))
    }
}
