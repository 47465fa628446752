/*
 * Drives one Android SpeechRecognizer bound to the Google recognition service and turns its
 * callbacks into IRecognitionCallback events. startRecognition or writeShortAudio(1, …) starts a
 * listening pass through recognize(), and the listener's onResults and onError either start the
 * next pass while isRecognizing is true or call the subclass hook onFinishRecognize(). isRunning
 * keeps two passes from overlapping, and stopTimeMS lets a pass that never reported back be
 * overridden after a timeout. Subclasses supply the recognizer intent, the log tag and the begin
 * and finish hooks.
 */
package com.fenrorex.ai.local.asr

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.IRecognition
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.utils.ConfigUtils

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Recognizer backed by the Google recognition service.
 * recog: restarts after a no-match error while still recognizing
 */
abstract class BaseRecognize(private val context: Context) : IRecognition {


    /**
     * Created in the constructor and set to null by destroy(), after which each recognizer call
     * here does nothing.
     */
    private var speechRecognizer: SpeechRecognizer? = null
    /**
     * Must be set by startRecognition or languageSwitcher before a result arrives, because
     * parserResults dereferences it with !!.
     */
    private var language: Language? = null
    private var callback: IRecognitionCallback? = null


    /**
     * 当前引擎工作模式
     * work mode
     */
    private var workMode = -1

    /**
     * 引擎的运行状态
     * run state:
     * recognition: true
     *
     * stop engine: false
     */
    private var isRecognizing = false

    /**
     * Copied from writeShortAudio state 1 and sent back in every RecognitionResult.
     */
    private var session: Int = 0 //recognition session


    /**
     * Set when a listening pass starts and cleared on results or on any error, so recognize() will
     * not start a second pass while one is outstanding.
     */
    private var isRunning = AtomicBoolean(false)//保护语音没有结束之前，重启引擎
    private var stopTimeMS = 0L //触发引擎关闭时的时间戳
    /**
     * 6144 ms; recognize() uses it to decide whether a pass still marked running has stopped
     * answering.
     */
    private val REPLY_TIMEOUT = 1024 * 6 //等待引擎关闭回调的超时时间

    //worker: recognize callback
    private val recognizerListener = object : RecognitionListener {

        override fun onReadyForSpeech(params: Bundle?) {
            callback?.onBeginSpeech()
        }

        override fun onRmsChanged(rmsdB: Float) {
        }

        override fun onBufferReceived(buffer: ByteArray?) {
            Logger.i("onBufferReceived ${buffer?.size}")
        }

        override fun onPartialResults(partialResults: Bundle?) {
            val result_recognition = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            val confidence = partialResults?.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES)
            for (i in 0 until (result_recognition?.size ?: 0)) {
                Logger.i("$tag,partial confidence: ${confidence?.get(i)}, text : ${result_recognition?.get(i)}")
            }
        }


        override fun onEvent(eventType: Int, params: Bundle?) {
            Logger.i("onEvent $eventType")
        }

        override fun onBeginningOfSpeech() {
            Logger.i("onBeginningOfSpeech")
        }

        override fun onEndOfSpeech() {
            Logger.i("onEndOfSpeech")
            callback?.onEndSpeech()
        }

        // A no-match error is not reported and, while still recognizing, starts a new pass; every
        // other error goes to the callback and ends recognition without a retry.
        override fun onError(error: Int) {
            Logger.w("$tag recognizer error $error")
            when (error) {
                SpeechRecognizer.ERROR_NO_MATCH -> {
                    // Cleared before recognize() so its compareAndSet can take the guard again.
                    isRunning.set(false)
                    if (isRecognizing) recognize() else onFinishRecognize()
                }
                else -> {
                    callback?.onError(error)
                    isRunning.set(false)
                    onFinishRecognize()
                }
            }
        }

        // Clears the guard first so the follow-up recognize() can start the next pass.
        override fun onResults(results: Bundle?) {
            isRunning.set(false)
            if (results != null) parserResults(results)

            if (isRecognizing) recognize() else onFinishRecognize()
        }
    }

    init {
        initRecognizer()
    }

    /**
     * Picks the hypothesis with the highest confidence; with >= ties go to the later one, so
     * confidences [0.4, 0.9, 0.9] give index 2. With no confidence array every score is 0 and the
     * last text wins; an empty or missing list yields "".
     */
    private fun parserResults(bundle: Bundle) {
        val result_recognition = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        val confidence = bundle.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES)

        // get the max probability result.
        var max = 0.0f
        var index = 0

        for (i in 0 until (result_recognition?.size ?: 0)) {

            val temp = confidence?.get(i) ?: 0f

            if (temp >= max) {
                max = temp
                index = i
            }

            Logger.i("confidence: $temp, result : ${result_recognition?.get(i)}")
        }
        val text = result_recognition?.getOrNull(index) ?: ""
        Logger.i("${tag} recognizer result $text")
        // The last two flags are whether the mode is 1 and whether stopRecognition has already
        // cleared isRecognizing.
        callback?.onResult(RecognitionResult(language!!, text, session, workMode == 1, !isRecognizing))
    }


    private fun initRecognizer() {

        // Names the recognition service explicitly rather than taking the device default.
        val appClass = ComponentName.unflattenFromString("com.google.android.googlequicksearchbox/com.google.android.voicesearch.serviceapi.GoogleRecognitionService")

        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context.applicationContext, appClass)
        speechRecognizer?.setRecognitionListener(recognizerListener)

        // Only logged; a false result does not stop the recognizer from being created.
        val available = SpeechRecognizer.isRecognitionAvailable(context)
        Logger.d("$tag recognizer $available")
    }

    abstract val tag: String

    abstract fun getIntent(language: String): Intent

    override fun callback(callback: IRecognitionCallback): IRecognition {
        this.callback = callback
        return this
    }

    /**
     * Stops first so isRecognizing is false, and any late listener callback finishes instead of
     * restarting.
     */
    override fun destroy() {
        stopRecognition()
        speechRecognizer?.destroy()
        speechRecognizer = null
    }


    override val recognitionMode: Int
        get() = workMode

    override fun isRecognition(): Boolean {
        return isRecognizing
    }

    override fun languageSwitcher(language: Language): IRecognition {
        this.language = language
        return this
    }


    /**
     * Only mode 1 starts listening at once; other modes wait for writeShortAudio with state 1.
     */
    override fun startRecognition(mode: Int, language: Language) {
        this.workMode = mode
        this.isRecognizing = true
        this.language = language

        when (this.workMode) {
            1 -> recognize()
        }
    }

    override fun stopRecognition() {
        if (this.isRecognizing) {
            try {
                // Cleared before stopListening so the final onResults or onError calls
                // onFinishRecognize instead of restarting.
                this.isRecognizing = false
                stopTimeMS = SystemClock.uptimeMillis()
                speechRecognizer?.stopListening()
                Logger.i("stop $tag recognizer")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun writeFileAudio(session: Int, audioFile: String) {
    }

    /**
     * State 1 records the session and starts a pass, state 3 stops, and other states are ignored.
     */
    override fun writeShortAudio(state: Int, session: Int, audio: ByteArray?) {
        when (state) {
            1 -> {
                this.session = session
                recognize()
            }
            3 -> stopRecognition()
        }
    }

    override fun writeStreamAudio(audio: ByteArray) {
    }


    /**
     * Starts a pass only when the guard is free, falling back to "zh-CN" when no language is set.
     * If the guard is held, it is forced free once 6144 ms have passed since the last stop. For
     * example, with a stop at 10000 ms a call at 13000 ms reports error 5019, while a call at
     * 17000 ms clears the guard and retries.
     */
    private fun recognize() {
        if (isRunning.compareAndSet(false, true)) {
            // Cancels anything the recognizer may still have in progress before the new intent is
            // sent.
            speechRecognizer?.cancel() //关闭之前正在运行的引擎
            val recognitionLang = language?.recognition?.language ?: "zh-CN" //默认中文
            val intent = getIntent(language = recognitionLang)
            speechRecognizer?.startListening(intent)
            Logger.i("${tag}, start recognizer ${intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE)}")
            onBeginRecognize()
        } else {
            val duration = SystemClock.uptimeMillis() - stopTimeMS
            if (duration >= REPLY_TIMEOUT) {
                isRunning.set(false)
                recognize()
            } else {
                Logger.w("$tag, engine is running")
                callback?.onError(5019)
            }
        }

    }


    abstract fun onBeginRecognize()

    abstract fun onFinishRecognize()


    /**
     * Starts a recognition with the default language and destroys the recognizer right after.
     */
    internal fun testSelfStarting() {
        // Throws if no default language is configured. Mode 0 does not listen on its own, so
        // writeShortAudio state 1 starts the pass and destroy() releases the recognizer straight
        // away.
        val defaultLanguage = ConfigUtils.getLanguage(context, 0)!!
        startRecognition(0, defaultLanguage)
        writeShortAudio(1, 0, null)
        destroy()
    }
}
