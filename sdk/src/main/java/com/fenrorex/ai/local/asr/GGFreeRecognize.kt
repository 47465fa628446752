/*
 * Online variant that asks for free-form speech, no partial results and at most three hypotheses.
 * It mutes audio through VolumeUtil when each pass begins and restores it 500 ms after recognition
 * finishes. A new pass that starts within that delay cancels the pending restore, so back-to-back
 * passes after a no-match stay muted.
 */
package com.fenrorex.ai.local.asr

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.speech.RecognizerIntent

import com.fenrorex.ai.local.util.VolumeUtil
import com.fenrorex.logger.Logger

class GGFreeRecognize(private val context: Context) : BaseRecognize(context) {
    /**
     * Handler() binds to the constructing thread's looper, so this class must be created on a
     * thread that has one.
     */
    private val mHandler = Handler()
    private val delayRunning = object : Runnable {
        override fun run() {
            Logger.i("recognize mute resume")
            VolumeUtil.resume(context)
        }
    }

    override val tag: String
        get() = "GG online"

    override fun getIntent(language: String): Intent {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
        return intent
    }

    override fun onBeginRecognize() {
        removeDelayTask()
        VolumeUtil.mute(context)
        Logger.i("recognize begin mute")
    }

    override fun onFinishRecognize() {
        removeDelayTask()
        mHandler.postDelayed(delayRunning, 500)
    }

    private fun removeDelayTask() {
        try {
            mHandler.removeCallbacks(delayRunning)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
