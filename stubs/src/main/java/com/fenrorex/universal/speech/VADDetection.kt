// Stand-in for the maker's com.fenrorex.universal.speech.VADDetection: an energy voice-activity detector on
// 16 kHz 16-bit mono PCM. A chunk whose level (Utils.volumeMeasure) reaches SPEECH_DB is speech.
package com.fenrorex.universal.speech

import com.fenrorex.universal.utils.Utils

class VADDetection(private val muteMs: Int, private val eosMs: Int, private val callback: ICallback) {
    interface ICallback {
        fun onBeginSpeak()
        fun onEndSpeak()
        /** muteMs of silence with no speech */
        fun onMute()
        fun onVolume(volume: Int)
    }

    private var speaking = false
    private var silentMs = 0L
    private var muted = false

    /** Returns true while speech is heard, including the silence before the end-of-speech time (eosMs). */
    @Synchronized
    fun putAudio(audio: ByteArray): Boolean {
        val volume = Utils.volumeMeasure(audio)
        callback.onVolume(volume)
        if (volume >= SPEECH_DB) {
            silentMs = 0
            muted = false
            if (!speaking) {
                speaking = true
                callback.onBeginSpeak()
            }
        } else {
            silentMs += audio.size / BYTES_PER_MS
            if (speaking && silentMs >= eosMs) {
                speaking = false
                callback.onEndSpeak()
            } else if (!speaking && !muted && silentMs >= muteMs) {
                muted = true
                callback.onMute()
            }
        }
        return speaking
    }

    private companion object {
        const val SPEECH_DB = 40
        const val BYTES_PER_MS = 32
    }
}
