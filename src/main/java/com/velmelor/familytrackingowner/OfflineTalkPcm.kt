/*
 * Handles 20 ms frames of 16 kHz, 16-bit little-endian mono PCM: hasVoice gates silence by energy,
 * and mix sums frames with peak limiting.
 */
package com.velmelor.familytrackingowner

import kotlin.math.abs
import kotlin.math.max

object OfflineTalkPcm {
  const val SAMPLE_RATE = 16_000
  /**
   * 16 samples per ms × 20 ms × 2 bytes = 640 bytes.
   */
  const val FRAME_BYTES = SAMPLE_RATE / 1_000 * 20 * 2
  private const val GATE_MEAN_SQUARE = 700.0 * 700.0

  @JvmStatic fun hasVoice(frame: ByteArray): Boolean {
    if (frame.size != FRAME_BYTES) return false
    var sum = 0L
    for (i in frame.indices step 2) {
      val s = (frame[i].toInt() and 0xff or (frame[i + 1].toInt() shl 8)).toShort().toLong()
      sum += s * s
    }
    // Mean square over 320 samples must exceed 490,000, meaning RMS above 700; wrong-sized frames
    // count as silent.
    return sum / (FRAME_BYTES / 2) > GATE_MEAN_SQUARE
  }

  @JvmStatic fun mix(frames: Collection<ByteArray>): ByteArray {
    frames.forEach { require(it.size == FRAME_BYTES) { "Invalid audio frame" } }
    val out = ByteArray(FRAME_BYTES)
    val mixed = IntArray(FRAME_BYTES / 2)
    var peak = 0
    var i = 0
    while (i < FRAME_BYTES) {
      var value = 0
      for (frame in frames) {
        val s = (frame[i].toInt() and 0xff or (frame[i + 1].toInt() shl 8))
          .toShort().toInt()
        value += s
      }
      mixed[i / 2] = value
      peak = max(peak, abs(value))
      i += 2
    }
    // A summed peak of 45,000 gives scale 0.667, keeping samples within 16 bits; an empty
    // collection yields silence.
    val scale = if (peak > 30_000) 30_000.0 / peak else 1.0
    i = 0
    while (i < mixed.size) {
      val s = (mixed[i] * scale).toInt()
      out[i * 2] = s.toByte()
      out[i * 2 + 1] = (s shr 8).toByte()
      i++
    }
    return out
  }
}
