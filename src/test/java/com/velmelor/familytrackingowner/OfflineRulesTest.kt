/*
 * JVM tests, with no Android runner, of the pure rules behind offline talk. PackageGrant yields a
 * trusted time and permits use only for its user and device before expiry. SecureFrames encrypts
 * length-checked records in sequence with keys bound to a passphrase, a secret and direction.
 * OfflineTalkPcm gates and mixes 640-byte 16-bit frames, OfflineVoiceFilter removes DC offset, and
 * OfflineGroupControl accepts a group close once.
 */
package com.velmelor.familytrackingowner

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The plain rules behind the offline talk: trusted time, the frame channel, PCM and the close. */
class OfflineRulesTest {
    /**
     * Grant values as the tests use them: `s` is the trusted start time, `w` the wall clock, `e`
     * the elapsed clock at issue, and the grant expires at `s + hour`.
     */
    private val s = 1_000_000L; private val w = 9_000_000L; private val e = 50_000L; private val hour = 3_600_000L
    private fun grant(uid: String = "user-1", boot: Int = 3, lastNow: Long = s, lastWall: Long = w, checkedBoot: Int = boot) =
        PackageGrant(uid, "device-1", s, s + hour, w, e, boot, lastNow, lastWall, checkedBoot)

    @Test fun trustedTimeRunsOnByElapsedClockThenFromLastReadingAfterReboot() {
        // Same boot: the wall clock, set back or forward, does not move trusted time.
        assertEquals(s + 60_000, grant().time(w - 10 * hour, e + 60_000))
        assertEquals(s + 60_000, grant().time(w + 10 * hour, e + 60_000))
        // Boot count unknown (-1 both times) and the elapsed clock went back: a reboot.
        assertEquals(s + 5_000, grant(boot = -1).time(w + 5_000, e - 1))
        // After a reboot the last trusted reading runs on by the wall clock.
        val last = grant(checkedBoot = 4, lastNow = s + 1_200_000, lastWall = w + 1_200_007)
        // Boot changed from 3 to 4, so time = lastNow + (wall − lastWall) = s + 1,200,000 + 5,000.
        assertEquals(s + 1_205_000, last.time(w + 1_205_007, 10))
        assertEquals(s + 1_200_000, last.time(w + 1_200_007, 10))
        // A wall clock set back before the last reading, or before the grant, gives no time.
        assertNull(last.time(w + 1_200_006, 10))
        // The wall clock is after `lastWall` but before the grant's wall time `w`, so there is
        // still no time.
        assertNull(grant(checkedBoot = 4, lastWall = w - 1_000).time(w - 1, 10))
    }

    @Test fun grantPermitsOnlyItsUserAndDeviceBeforeExpiry() {
        // Elapsed e + hour − 1 gives s + hour − 1, which is allowed. At e + hour the time equals
        // the expiry, which is refused.
        assertTrue(grant().permits("user-1", "device-1", w, e + hour - 1))
        assertFalse(grant().permits("user-1", "device-1", w, e + hour))
        // A reboot with the wall clock before the grant gives no time, so nothing is permitted.
        assertFalse(grant(checkedBoot = 4).permits("user-1", "device-1", w - 1, 0))
        assertFalse(grant().permits("user-2", "device-1", w, e))
        assertFalse(grant().permits("user-1", "device-2", w, e))
        // A blank or whitespace user id is refused even when it matches the grant.
        assertFalse(grant(uid = "").permits("", "device-1", w, e))
        assertFalse(grant(uid = " ").permits(" ", "device-1", w, e))
    }

    /**
     * Fixed 32-byte secret shared by every end built in these tests.
     */
    private val secret = ByteArray(32) { it.toByte() }
    private fun end(input: InputStream, output: OutputStream, host: Boolean, pass: String = "transcript", key: ByteArray = secret) =
        SecureFrames(DataInputStream(input), DataOutputStream(output), key, pass.toByteArray(), host)

    @Test fun framesRoundTripBothWaysOverPipes() {
        val toClient = PipedOutputStream(); val toHost = PipedOutputStream()
        // 32 KiB pipe buffers hold both written frames, so a single thread can write them all
        // before reading without blocking.
        val host = end(PipedInputStream(toHost, 1 shl 15), toClient, true)
        val client = end(PipedInputStream(toClient, 1 shl 15), toHost, false)
        val big = ByteArray(8192) { (it * 31).toByte() }
        host.write("pin".toByteArray()); host.write(big)
        assertArrayEquals("pin".toByteArray(), client.read()); assertArrayEquals(big, client.read())
        // An empty payload is a valid record and round-trips as empty.
        client.write(ByteArray(0)); client.write("ok".toByteArray())
        assertArrayEquals(ByteArray(0), host.read()); assertArrayEquals("ok".toByteArray(), host.read())
    }

    @Test fun framesRefuseReorderedTamperedOversizedAndForeignRecords() {
        val out = ByteArrayOutputStream(); val writer = end(ByteArrayInputStream(ByteArray(0)), out, true)
        // Each record's bytes are captured on their own, so tests can replay, reorder or alter
        // them.
        writer.write("first".toByteArray()); val first = out.toByteArray(); out.reset()
        writer.write("second".toByteArray()); val second = out.toByteArray()
        fun reader(bytes: ByteArray, pass: String = "transcript", host: Boolean = false, key: ByteArray = secret) =
            end(ByteArrayInputStream(bytes), ByteArrayOutputStream(), host, pass, key)
        fun invalid(r: SecureFrames) = assertEquals("Invalid record", assertThrows(IOException::class.java) { r.read() }.message)
        // Starting with the second record is out of order. Replaying the first after it was read
        // is refused the same way.
        invalid(reader(second))
        reader(first + first).also { assertArrayEquals("first".toByteArray(), it.read()); invalid(it) }
        // Altered header bytes are rejected as "Invalid record" before decryption; a changed last
        // byte fails the AEAD tag instead.
        invalid(reader(first.copyOf().also { it[11] = 15 }))
        invalid(reader(first.copyOf().also { it[10] = 0x20; it[11] = 0x11 }))
        assertThrows(AEADBadTagException::class.java) { reader(first.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() }).read() }
        // 8192 bytes round-trip above, while 8193 are refused on write.
        assertEquals("Invalid record", assertThrows(IOException::class.java) { writer.write(ByteArray(8193)) }.message)
        // Another passphrase, another secret, or its own direction read back: no key fits.
        assertThrows(AEADBadTagException::class.java) { reader(first, pass = "other").read() }
        assertThrows(AEADBadTagException::class.java) { reader(first, key = secret.reversedArray()).read() }
        // The host reading its own host-written record fails the tag, so the two directions use
        // different keys.
        assertThrows(AEADBadTagException::class.java) { reader(first, host = true).read() }
    }

    /**
     * Builds n little-endian 16-bit samples; the default 320 gives a 640-byte frame.
     */
    private fun pcm(n: Int = 320, f: (Int) -> Int) = ByteArray(n * 2).also { b -> for (i in 0 until n) { val v = f(i); b[2 * i] = v.toByte(); b[2 * i + 1] = (v shr 8).toByte() } }
    /**
     * Decodes little-endian bytes back to signed samples.
     */
    private fun samples(b: ByteArray) = IntArray(b.size / 2) { ((b[2 * it].toInt() and 0xff) or (b[2 * it + 1].toInt() shl 8)).toShort().toInt() }

    @Test fun voiceGateNeedsRmsAbove700InA640ByteFrame() {
        // A constant 700 has an RMS of exactly 700, which is not above the gate; 701 passes, and
        // so does an alternating ±701.
        assertFalse(OfflineTalkPcm.hasVoice(pcm { 700 }))
        assertTrue(OfflineTalkPcm.hasVoice(pcm { 701 }))
        assertTrue(OfflineTalkPcm.hasVoice(pcm { if (it % 2 == 0) 701 else -701 }))
        // Frames one sample short or long are never voice, however loud.
        assertFalse(OfflineTalkPcm.hasVoice(pcm(319) { 5000 }))
        assertFalse(OfflineTalkPcm.hasVoice(pcm(321) { 5000 }))
    }

    @Test fun mixSumsScalesLoudPeaksAndRejectsBadFrames() {
        // Sums up to 30000 are kept as they are.
        val a = pcm { it * 50 }; val b = pcm { if (it % 2 == 0) it * 44 else -it * 3 }
        assertArrayEquals(samples(a).zip(samples(b)) { x, y -> x + y }.toIntArray(), samples(OfflineTalkPcm.mix(listOf(a, b))))
        // Doubled, the samples are 40,000 and −20,000. With a peak of 40,000, each is scaled by
        // 30,000/40,000 to 30,000 and −15,000.
        val loud = pcm { if (it % 2 == 0) 20_000 else -10_000 }
        val sums = samples(loud).map { it * 2 }; val peak = sums.maxOf { Math.abs(it) }
        assertArrayEquals(sums.map { (it * 30_000.0 / peak).toInt() }.toIntArray(), samples(OfflineTalkPcm.mix(listOf(loud, loud))))
        // Mixing nothing gives a silent frame of FRAME_BYTES.
        assertArrayEquals(ByteArray(OfflineTalkPcm.FRAME_BYTES), OfflineTalkPcm.mix(emptyList()))
        assertThrows(IllegalArgumentException::class.java) { OfflineTalkPcm.mix(listOf(a, pcm(319) { 0 })) }
    }

    @Test fun voiceFilterRemovesOffsetKeepsPeaksInRangeAndRejectsWrongSize() {
        val dc = 5_000; val ac = 1_000; val filter = OfflineVoiceFilter()
        filter.process(pcm { dc + if (it % 2 == 0) ac else -ac })
        // The second frame is read after the first primed the filter. Its mean must fall below 50
        // while peaks stay above 500.
        val settled = pcm { dc + if (it % 2 == 0) ac else -ac }.also { filter.process(it) }.let(::samples)
        assertTrue(Math.abs(settled.average()) < dc / 100.0)
        assertTrue(settled.maxOf { Math.abs(it) } > ac / 2)
        // A jump from full negative to full positive overshoots 16 bits unless scaled back.
        val jump = pcm { if (it < 2) -32_768 else 32_767 }.also { OfflineVoiceFilter().process(it) }.let(::samples)
        assertTrue(jump.all { Math.abs(it) <= 30_000 })
        assertTrue(jump[2] >= 29_999)
        // Only exactly 640 bytes are accepted; 638 and 642 throw.
        assertThrows(IllegalArgumentException::class.java) { OfflineVoiceFilter().process(ByteArray(638)) }
        assertThrows(IllegalArgumentException::class.java) { OfflineVoiceFilter().process(ByteArray(642)) }
    }

    @Test fun onlyTheFirstHostCloseCountsAndMembersOnlyAcceptGroupClosed() {
        val host = OfflineGroupControl()
        // A non-host close is ignored. Only the first host close returns true, and `reset` arms it
        // again.
        assertFalse(host.beginHostClose(false)); assertFalse(host.closing())
        assertTrue(host.beginHostClose(true)); assertFalse(host.beginHostClose(true)); assertTrue(host.closing())
        host.reset(); assertFalse(host.closing()); assertTrue(host.beginHostClose(true))
        val member = OfflineGroupControl()
        // A member rejects a close flagged as from itself as host, and any text but exactly
        // "group_closed".
        assertThrows(IOException::class.java) { member.receiveHostClose(true, "group_closed") }
        assertThrows(IOException::class.java) { member.receiveHostClose(false, "group_closed ") }
        assertFalse(member.closing())
        member.receiveHostClose(false, "group_closed"); assertTrue(member.closing())
        // `leave` marks closing, and after that a host close cannot begin.
        member.reset(); member.leave(); assertTrue(member.closing()); assertFalse(member.beginHostClose(true))
    }
}
