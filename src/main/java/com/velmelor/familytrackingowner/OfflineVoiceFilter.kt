/*
 * A stateful one-pole high-pass filter with peak limiting for PCM frames; the previous sample is
 * kept between calls, so one stream's frames should pass through one instance in order.
 */
package com.velmelor.familytrackingowner

internal class OfflineVoiceFilter {
    private var previousInput = 0.0
    private var previousOutput = 0.0

    // Removes DC offset from 16-bit little-endian PCM in place, then scales down peaks above 30000.
    fun process(frame: ByteArray) {
        // Any other frame length throws IllegalArgumentException.
        require(frame.size == OfflineTalkPcm.FRAME_BYTES)
        val sampleCount = frame.size / 2
        val output = DoubleArray(sampleCount)
        var peak = 0.0
        for (i in 0 until sampleCount) {
            val index = i * 2
            // Builds each sample from its low and high bytes, and the conversion to Short restores
            // the sign.
            val sample = (((frame[index + 1].toInt() and 0xff) shl 8) or (frame[index].toInt() and 0xff))
                .toShort().toDouble()
            // y[n] = 0.96954 × (y[n−1] + x[n] − x[n−1]), which keeps changes in the signal and
            // removes any constant offset.
            val filtered = .96954 * (previousOutput + sample - previousInput)
            previousInput = sample
            previousOutput = filtered
            output[i] = filtered
            peak = maxOf(peak, kotlin.math.abs(filtered))
        }
        // For example, a peak of 40000 gives a gain of 0.75.
        val gain = if (peak > 30_000.0) 30_000.0 / peak else 1.0
        for (i in 0 until sampleCount) {
            val scaled = (output[i] * gain).toInt()
            val index = i * 2
            frame[index] = scaled.toByte()
            frame[index + 1] = (scaled shr 8).toByte()
        }
    }
}
