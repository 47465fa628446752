// Stand-in for the maker's recording VAD (com.fenrorex.universal.vad): energy voice-activity detection on
// 16-bit mono PCM. Each chunk is measured in frames of `interval` ms; its level is the loudest frame
// (Utils.volumeMeasure). detectWay 1: speech when the level reaches muteDb; detectWay 2: when it is muteDb above
// the noise floor (the quiet level, tracked). Speech ends after vadEos ms of silence.
package com.fenrorex.universal.vad

import com.fenrorex.universal.utils.Utils

interface IVADCallback {
    fun onBeginSpeak()
    fun onEndSpeak()
    /** vadEos ms of silence after speech: the utterance is over */
    fun onEosTimeout()
    /** no speech at all within BOS_TIMEOUT_MS of the start */
    fun onBosTimeout()
    /** LONG_MUTE_MS of silence */
    fun onLongMute()
}

class RecordVAD private constructor(
    private val vadEos: Int,
    sampleRate: Int,
    interval: Int,
    private val detectWay: Int,
    private val muteDb: Int,
    private val callback: IVADCallback?
) {
    class Builder internal constructor() {
        private var eos = 1800
        private var rate = 16000
        private var frameMs = 100
        private var way = 1
        private var db = 15
        private var cb: IVADCallback? = null

        fun vadEos(ms: Int) = apply { eos = ms }
        fun sampleRate(hz: Int) = apply { rate = hz }
        fun interval(ms: Int) = apply { frameMs = ms }
        fun detectWay(way: Int) = apply { this.way = way }
        fun muteDb(db: Int) = apply { this.db = db }
        fun callback(callback: IVADCallback) = apply { cb = callback }
        fun build() = RecordVAD(eos, rate, frameMs, way, db, cb)
    }

    private val bytesPerSecond = sampleRate * 2L
    private val frameBytes = (bytesPerSecond * interval / 1000).toInt().coerceAtLeast(2) and 1.inv()
    private val preRollBytes = (bytesPerSecond * PRE_ROLL_MS / 1000).toInt() and 1.inv()
    private var preRoll = ByteArray(0)
    private var floor = -1.0
    private var speaking = false
    private var heard = false
    private var silentMs = 0L
    private var bosReported = false
    private var longMuteReported = false

    /** Level of the last chunk. */
    var volume = 0
        private set

    /** At the start of speech: the audio kept from just before it plus the chunk that started it. */
    var audio: ByteArray? = null
        private set

    /** 0: speech begins (send `audio`); 1: in speech (send this chunk); -1: no speech (send nothing). */
    @Synchronized
    fun putAudio(bytes: ByteArray): Int {
        if (bytes.isEmpty()) return -1
        volume = (bytes.indices step frameBytes).maxOf {
            Utils.volumeMeasure(bytes.copyOfRange(it, minOf(it + frameBytes, bytes.size)))
        }
        if (floor < 0) floor = volume.toDouble()
        val speech = if (detectWay == 2) volume >= floor + muteDb else volume >= muteDb
        if (speech) {
            silentMs = 0
            heard = true
            longMuteReported = false
            if (speaking) return 1
            speaking = true
            audio = preRoll + bytes
            preRoll = ByteArray(0)
            callback?.onBeginSpeak()
            return 0
        }
        // the floor drops to a quieter level at once and rises slowly (0.5 dB a chunk)
        floor = minOf(volume.toDouble(), floor + 0.5)
        silentMs += bytes.size * 1000L / bytesPerSecond
        if (speaking) {
            if (silentMs < vadEos) return 1
            speaking = false
            callback?.onEndSpeak()
            callback?.onEosTimeout()
            return -1
        }
        val joined = preRoll + bytes
        preRoll = if (joined.size > preRollBytes) joined.copyOfRange(joined.size - preRollBytes, joined.size) else joined
        if (!heard && !bosReported && silentMs >= BOS_TIMEOUT_MS) {
            bosReported = true
            callback?.onBosTimeout()
        }
        if (!longMuteReported && silentMs >= LONG_MUTE_MS) {
            longMuteReported = true
            callback?.onLongMute()
        }
        return -1
    }

    companion object {
        private const val PRE_ROLL_MS = 500
        private const val BOS_TIMEOUT_MS = 5000
        private const val LONG_MUTE_MS = 15000

        fun create() = Builder()
    }
}
