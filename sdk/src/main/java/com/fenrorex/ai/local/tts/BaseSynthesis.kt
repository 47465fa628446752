/*
 * Drives Android TextToSpeech on a fixed engine for subclasses that supply only a log tag. A
 * request either plays through the speaker or, when auto play is off, is written to the single
 * file at Constant.PATH_SYNTHESIS_AUDIO. The session id of each request is sent as the utterance
 * id. The progress listener parses it back with toInt and forwards start, finish and error events
 * to the synthesis callback; in file mode it also announces the file to the audio callback. The
 * chaining setters should run before a request, because autoPlay picks the output at request time
 * and is read again when the utterance finishes.
 */
package com.fenrorex.ai.local.tts

import android.content.Context
import android.os.Build
import android.os.DeadObjectException
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.fenrorex.ai.local.LConstant
import com.fenrorex.logger.Logger
import com.fenrorex.universal.common.Constant
import com.fenrorex.universal.speech.ISynthesis
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.ITTSAudioCallback
import com.fenrorex.universal.speech.SynthesisData
import com.fenrorex.universal.utils.LanguageUtil
import java.io.File
import java.io.IOException

abstract class BaseSynthesis(context: Context) : ISynthesis {

    private var audioCallback: ITTSAudioCallback? = null

    private var callback: ISynthesisCallback? = null

    private var synthesis: TextToSpeech? = null

    private var autoPlay: Boolean = true

    private var autoClean: Boolean = true

    init {
        // Engine start-up is asynchronous; a failure is reported with id 0 and the raw init
        // status.
        synthesis = TextToSpeech(context, object : TextToSpeech.OnInitListener {
            override fun onInit(status: Int) {
                when (status) {
                    TextToSpeech.SUCCESS -> Logger.i("$tag, initialize TextToSpeech ok")
                    else -> {
                        Logger.w("$tag, Not initialize TextToSpeech $status")
                        callback?.onError(0, status)
                    }
                }
            }

        }, LConstant.GOOGLE_TTS_ENGINE)

        synthesis?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onDone(utteranceId: String?) {
                Logger.i("$tag, onDone ${utteranceId}")
                // Only file output is announced here, with the recovered session id, 1 and the
                // file path; spoken output just finishes.
                if (!autoPlay) {
                    audioCallback?.onTTSAudio(
                        utteranceId?.toInt() ?: 0,
                        1,
                        Constant.PATH_SYNTHESIS_AUDIO
                    )
                }
                callback?.onFinished()
            }

            override fun onError(utteranceId: String?) {
                Logger.i("$tag, onError ${utteranceId}")
                // Engine errors always carry code 5003, whatever the engine's own cause.
                callback?.onError(utteranceId?.toInt() ?: 0, 5003)
            }

            override fun onStart(utteranceId: String?) {
                Logger.i("$tag, onStrart ${utteranceId}")
                callback?.onStarted(utteranceId?.toInt() ?: 0)
            }
        })
    }

    abstract val tag: String

    override fun autoCleanPlay(clean: Boolean): ISynthesis {
        this.autoClean = clean
        return this
    }

    override fun autoPlay(autoPlay: Boolean): ISynthesis {
        this.autoPlay = autoPlay
        return this
    }

    override fun callback(callback: ISynthesisCallback): ISynthesis {
        this.callback = callback
        return this
    }

    override fun destroy() {
        stopSynthesis()
        synthesis?.shutdown()
    }

    override fun putSynthesis(data: SynthesisData): Boolean {
        // Appends to whatever is queued or speaking, without stopping it.
        return synthesis(data, push = false)
    }

    override fun startSynthesis(data: SynthesisData): Boolean {
        // With auto clean on, current speech is stopped before the new text flushes the queue.
        if (autoClean) stopSynthesis()
        return synthesis(data, push = true)
    }

    override fun stopSynthesis() {
        try {
            // Stops only while speaking; failures such as a dead engine service are printed and
            // ignored.
            if (synthesis?.isSpeaking == true) synthesis?.stop()
        } catch (e: DeadObjectException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun ttsAudioCallback(callback: ITTSAudioCallback): ISynthesis {
        this.audioCallback = callback
        return this
    }

    /**
     * Returns true only when the engine accepts the request; state stays -1 when the engine is
     * null, so that case takes the error branch too.
     */
    private fun synthesis(data: SynthesisData, push: Boolean): Boolean {
        var state = -1
        synthesis?.setLanguage(LanguageUtil.getLocal(data.language.id))
        if (autoPlay) {
            // A pushed utterance replaces the queue, others are appended
            val mode = if (push) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
            state = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The session id is sent as the utterance id only on API 21 and later; the older
                // call passes no id.
                synthesis?.speak(data.text, mode, null, "${data.sessionId}") ?: -1
            } else {
                synthesis?.speak(data.text, mode, null) ?: -1
            }
        } else {
            try {
                // push has no effect here, and every file request writes to the same path.
                val file = File(Constant.PATH_SYNTHESIS_AUDIO)
                if (!file.parentFile.exists()) file.parentFile.mkdirs()
                if (!file.exists()) file.createNewFile()
                state = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    synthesis?.synthesizeToFile(
                        data.text,
                        null,
                        file,
                        "${data.sessionId}"
                    ) ?: -1
                } else {
                    synthesis?.synthesizeToFile(data.text, null, file.absolutePath) ?: -1
                }
            } catch (e: IOException) {
                e.printStackTrace()
                // Reported once, with 2004, not a second time by the error branch below.
                callback?.onError(data.sessionId, 2004)
                return false
            }
        }

        return when (state) {
            TextToSpeech.SUCCESS -> true
            else -> {
                // The engine's return value becomes the error code, for example -1 for
                // TextToSpeech.ERROR.
                callback?.onError(data.sessionId, state)
                Logger.w("$tag, error : $state")
                false
            }
        }
    }
}
