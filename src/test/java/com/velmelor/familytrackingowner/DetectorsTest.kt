/*
 * Pins down three helpers by example: ImpactDetector's fall-then-hit rule over timestamped g
 * readings, DeviceIdentity's per-app hash of a hardware id, and CrashDiagnostics' single bounded
 * report file.
 */
package com.velmelor.familytrackingowner

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import java.security.MessageDigest

@RunWith(AppTestRunner::class)
class DetectorsTest {
    private val app get() = TestSupport.app

    @Test fun impactIsAFreeFallThenAHit() {
        val d = ImpactDetector()
        // The 0.2 g readings from 100 to 220 ms make a 120 ms free fall, and the 3 g hit at 230 ms
        // completes it.
        assertFalse(d.sample(1.0, 0)); assertFalse(d.sample(0.2, 100)); assertFalse(d.sample(0.2, 220))
        assertTrue(d.sample(3.0, 230))
    }

    @Test fun impactNeedsALongEnoughFallAHitInTimeAndThenStaysQuiet() {
        var d = ImpactDetector()
        // A hit at 119 ms comes too soon after the fall began, so the fall needs at least 120 ms.
        d.sample(0.2, 0); assertFalse(d.sample(3.0, 119))
        // The fall ended at 120 ms, so the hit window closes at 1620 ms and a hit at 1621 ms is
        // too late.
        d = ImpactDetector(); d.sample(0.2, 0); d.sample(1.0, 120); assertFalse(d.sample(3.0, 1621))
        d = ImpactDetector(); d.sample(0.2, 0); d.sample(1.0, 120)
        assertFalse(d.sample(2.7, 1000)); assertTrue(d.sample(2.8, 1620))
        // After firing, even 5 g stays quiet through 180 000 ms later, and only the reading at 180
        // 040 ms fires again.
        assertFalse(d.sample(5.0, 1620 + 179_950)); assertFalse(d.sample(5.0, 1620 + 179_999))
        assertFalse(d.sample(5.0, 1620 + 180_000)); assertTrue(d.sample(5.0, 1620 + 180_040))
    }

    @Test fun sustainedHitCountsAndBadReadingsAreDropped() {
        val d = ImpactDetector()
        d.sample(3.6, 0); d.sample(3.4, 20); assertFalse(d.sample(3.6, 40))
        assertFalse(d.sample(Double.NaN, 50)); assertFalse(d.sample(-1.0, 60)); assertFalse(d.sample(Double.POSITIVE_INFINITY, 70))
        // NaN, negative and infinite readings are dropped without breaking the strong run, so 0 to
        // 40 ms is not yet a hit but 80 ms is.
        assertTrue(d.sample(3.6, 80))
    }

    @Test fun deviceIdentityHashesTheNormalisedIdPerApp() {
        val raw = "0123456789ABCDEF"
        val hash = MessageDigest.getInstance("SHA-256").digest("family-device-v1:${app.packageName}:${raw.lowercase()}".toByteArray())
        // The raw id is trimmed and lowercased before hashing, and the hex digest gets the
        // "android_v1_" prefix.
        assertEquals("android_v1_" + hash.joinToString("") { "%02x".format(it) }, DeviceIdentity.stable(" $raw\n", app.packageName))
        assertNotEquals(DeviceIdentity.stable(raw, app.packageName), DeviceIdentity.stable(raw, "other.app"))
        // Only 16 hex digits pass; null, empty, all-zero, 15 or 17 characters and a non-hex digit
        // are all rejected.
        listOf(null, "", "0000000000000000", "0123456789abcde", "0123456789abcdef0", "0123456789abcdeg")
            .forEach { assertNull("$it", DeviceIdentity.stable(it, app.packageName)) }
    }

    @Test fun crashDiagnosticsKeepsOnlyTheLatestBoundedReport() {
        assertEquals("", CrashDiagnostics.read(app))
        CrashDiagnostics.record(app, "stage-A", IllegalStateException("boom-A"))
        // The second report replaces the first, and its long message is cut so the text stays
        // within 65536 characters.
        CrashDiagnostics.record(app, "stage-B", RuntimeException("boom-B" + "x".repeat(100_000)))
        val text = CrashDiagnostics.read(app)
        assertTrue(text.contains("stage-B") && text.contains("boom-B"))
        assertFalse(text.contains("stage-A") || text.contains("boom-A"))
        assertTrue(text.length <= 65536)
    }

    @Test fun crashDiagnosticsSwallowsAnUnusableFile() {
        // A directory where the report file belongs makes the write fail; record swallows the
        // error, and read returns an empty string.
        File(app.filesDir, "last_app_exception.txt").mkdirs()
        CrashDiagnostics.record(app, "stage", RuntimeException())
        assertEquals("", CrashDiagnostics.read(app))
    }
}
