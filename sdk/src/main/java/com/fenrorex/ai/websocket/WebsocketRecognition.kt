/*
 * Adapts a websocket speech channel to the IRecognition interface. startRecognition stores the
 * config, attaches this object as the channel's listener and opens a session; writeAudio then
 * streams audio in mode 0 (with volume reports) or mode 1 (only frames the voice activity detector
 * accepts), while mode 2 uploads a whole file and stops at once. Channel events come back through
 * ICallback and are relayed to the client callback. The isRecognizer flag gates incoming audio and
 * makes stopRecognition act only while a session is active.
 */
package com.fenrorex.ai.websocket

import android.content.Context
import com.fenrorex.ai.websocket.entity.AudioResponse
import com.fenrorex.ai.websocket.entity.Config
import com.fenrorex.logger.Logger
import com.fenrorex.universal.speech.IRecognition
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.InterimRecognizeResult
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.speech.RecognizeConfig
import com.fenrorex.universal.speech.VADDetection
import com.fenrorex.universal.utils.FileUtils
import com.fenrorex.universal.utils.Utils

class WebsocketRecognition(private val context: Context) : IRecognition, ICallback {

    private val VOLUME_MEASURE_MAX = 4096
    private val MUTETIME_MS = 2000
    private val EOS_MS = 1000
    private var callback: IRecognitionCallback? = null
    private var isRecognizer = false
    private var mConfig: RecognizeConfig? = null
    private var langId = 0
    /**
     * Read from the current config on every access, so it is -1 before any start and follows
     * updateConfig.
     */
    private val sessionId: Int
        get() {
            return mConfig?.sessionId ?: -1
        }

    override fun callback(callback: IRecognitionCallback): IRecognition {
        this.callback = callback
        return this
    }

    /**
     * Detector events are reported under the current session id; a mute period is raised as error
     * 10118.
     */
    private val vadDetection = VADDetection(MUTETIME_MS, EOS_MS, object : VADDetection.ICallback {

        override fun onBeginSpeak() {
            callback?.onBeginSpeech(sessionId)
        }

        override fun onEndSpeak() {
            callback?.onEndSpeech(sessionId)
        }

        override fun onMute() {
            callback?.onError(sessionId, 10118)

        }

        override fun onVolume(volume: Int) {
            callback?.onVolume(sessionId, volume)
        }
    })


    init {
        WSChannel.build(context)
    }


    override fun destroy() {
        stopRecognition()
        // Stopping first lets the end-of-speech event and stop request reach the channel before it
        // disconnects.
        WSChannel.get()?.disconnect()
    }

    override val recognitionMode: Int
        get() = mConfig?.recognizeMode ?: -1

    override fun isRecognition(): Boolean {
        return isRecognizer
    }


    override fun onConnected() {

    }

    override fun onDisconnected() {
        // A disconnect is reported as error 5008 only while a session is active.
        if (isRecognizer) callback?.onError(sessionId, 5008)
    }

    override fun onError(session: Int, code: Int) {
        // The error is reported under the local session id, not the one the channel passes.
        callback?.onError(sessionId, code)

    }

    override fun onVolume(session: Int, volume: Int) {
        callback?.onVolume(session, volume)
    }

    override fun onFinished(session: Int) {
        callback?.onFinished(session)
    }

    /**
     * 开始识别
     */
    override fun startRecognition(config: RecognizeConfig) {
        mConfig = config
        isRecognizer = true
        langId = config.language.id
        // The listener is attached on every start so that channel events for this session reach
        // this object.
        WSChannel.build(context).iCallback = this

        when (config.recognizeMode) {

            0,
            1 -> {
                // Streaming modes signal the start of speech right away; mode 2 does not.
                callback?.onBeginSpeech(config.sessionId)
                val params = Config(config.sessionId, config.recognizeMode, config.language)
                WSChannel.build(context).startRecognize(params)
            }
            // recognize a whole audio file, then stop
            2 -> {
                val params = Config(config.sessionId, config.recognizeMode, config.language)
                WSChannel.build(context).startRecognize(params)
                // A null or empty path skips the upload, but the session is still opened and then
                // stopped.
                if (config.filePath?.length ?: 0 > 0) {
                    val audio = FileUtils.fileToBytes(config.filePath)
                    if (audio != null)
                        WSChannel.build(context).putAudio(audio)
                }
                // isRecognizer is still true here, so this sends onEndSpeech and stopRecognize
                // right after the upload.
                stopRecognition()
            }
        }

    }

    override fun updateConfig(config: RecognizeConfig): IRecognition {
        // The config is swapped without restarting, which changes the mode writeAudio uses and the
        // reported session id.
        mConfig = config
        return this
    }

    override fun writeAudio(audio: ByteArray?) {
        // Audio is dropped when null, empty or no session is active; mode 2 and unknown modes
        // discard it in the else branch.
        if (isRecognizer && audio != null && audio.isNotEmpty()) {
            when (mConfig?.recognizeMode) {
                0 -> {
                    measureVolume(audio)
                    WSChannel.build(context).putAudio(audio)
                }
                // only audio that passes voice activity detection is sent
                1 -> {
                    val result = vadDetection.putAudio(audio)
                    if (result) {
                        WSChannel.build(context).putAudio(audio)
                    }
                }
                else -> {

                }
            }
        }
    }

    override fun stopRecognition() {
        if (isRecognizer) {
            callback?.onEndSpeech(sessionId)
            WSChannel.build(context).stopRecognize()
        }
        // The flag is cleared unconditionally, so repeated calls do nothing.
        isRecognizer = false
    }


    override fun onResult(result: RecognitionResult) {
        callback?.onResult(result)
    }

    override fun onReplyConfig(content: AudioResponse) {
        Logger.i("web recognize, set config reply : " + content)
    }

    override fun onInterimResults(session: Int, langId: Int, text: String?) {
        callback?.onInterimResult(
            InterimRecognizeResult(
                session,
                langId,
                text,
                mConfig?.recognizeMode == 1
            )
        )
    }


    /**
     * 音量测算
     */
    private fun measureVolume(audio: ByteArray) {
        val len = audio.size
        if (len > 0) {
            // At most the first 4096 bytes are measured: a 6400-byte buffer gives 4096 bytes,
            // while a 3200-byte buffer is measured whole.
            val array = if (VOLUME_MEASURE_MAX <= len && Integer.MAX_VALUE >= len) {
                audio.copyOfRange(0, VOLUME_MEASURE_MAX)
            } else {
                audio
            }
            val volume = Utils.volumeMeasure(array)
            callback?.onVolume(sessionId, volume)
        }
    }

}
