// Stand-in for the maker's com.fenrorex.universal.utils.Utils.
package com.fenrorex.universal.utils

import kotlin.math.log10
import kotlin.math.sqrt

object Utils {
    /**
     * Level of 16-bit little-endian PCM in dB over one sample step: 20 * log10(RMS), 0 for silence,
     * about 90 at full scale.
     */
    fun volumeMeasure(audio: ByteArray): Int {
        val samples = audio.size / 2
        if (samples == 0) return 0
        var sum = 0.0
        for (i in 0 until samples) {
            val s = (audio[2 * i].toInt() and 0xff) or (audio[2 * i + 1].toInt() shl 8)
            sum += s.toDouble() * s
        }
        val rms = sqrt(sum / samples)
        return if (rms < 1) 0 else (20 * log10(rms)).toInt().coerceIn(0, 100)
    }
}
