/*
 * Turns raw location fixes into travel analysis. segments drops out-of-range fixes, sorts the rest
 * by time and starts a new run wherever the gap exceeds two minutes or a jump is too fast to be
 * real. stops then walks each run to find places where the device stayed near one point for at
 * least two minutes. distance gives great-circle metres for both.
 */
package com.velmelor.familytrackingowner

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object TravelAnalysis {
    data class Fix(val lat: Double, val lon: Double, val accuracy: Double, val at: Long)
    data class Stop(val fix: Fix, val until: Long)

    // Haversine distance in metres
    fun distance(a: Fix, b: Fix): Double {
        val p = Math.PI / 180
        val dLat = (b.lat - a.lat) * p
        val dLon = (b.lon - a.lon) * p
        val h = sin(dLat / 2).pow(2) + cos(a.lat * p) * cos(b.lat * p) * sin(dLon / 2).pow(2)
        /**
         * 12742000 is twice the Earth's mean radius in metres. Clamping h keeps asin defined when
         * rounding pushes it just past 1.
         */
        return 12742000.0 * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    // Splits valid fixes into segments on time gaps or implausible jumps
    fun segments(rows: List<Fix>): List<MutableList<Fix>> {
        val sane = rows.filter {
            it.lat.isFinite() && it.lon.isFinite() && it.lat in -90.0..90.0 &&
                it.lon in -180.0..180.0 && it.accuracy.isFinite() && it.accuracy in 0.0..100.0
        }
        val out = mutableListOf<MutableList<Fix>>()
        sane.sortedBy { it.at }.forEach { fix ->
            val last = out.lastOrNull()?.lastOrNull()
            val dt = if (last == null) 0L else fix.at - last.at
            // Allowed distance is 0.06 m per ms, about 216 km/h. For example, dt = 60000 allows
            // 3600 m, and below 5000 ms the 300 m floor applies.
            val impossible = last != null && dt > 0 && dt <= 120_000 &&
                distance(last, fix) > max(300.0, dt * 0.06)
            // Equal timestamps (dt 0) also open a new segment.
            if (last == null || dt <= 0 || dt > 120_000 || impossible) out += mutableListOf(fix)
            else out.last() += fix
        }
        return out
    }

    fun stops(rows: List<Fix>): List<Stop> {
        val result = mutableListOf<Stop>()
        segments(rows).forEach { segment ->
            var anchor = segment.first()
            var last = anchor
            segment.drop(1).forEach { fix ->
                val radius = max(40.0, anchor.accuracy + fix.accuracy)
                if (distance(anchor, fix) <= radius) last = fix
                else {
                    // A stop needs at least 120 s from the anchor to the last fix within range,
                    // and it ends at that fix.
                    if (last.at - anchor.at >= 120_000) result += Stop(anchor, last.at)
                    anchor = fix
                    last = fix
                }
            }
            // Flushes the stop still open when the segment ends.
            if (last.at - anchor.at >= 120_000) result += Stop(anchor, last.at)
        }
        return result
    }
}
