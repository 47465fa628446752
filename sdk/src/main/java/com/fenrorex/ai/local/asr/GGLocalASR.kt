package com.fenrorex.ai.local.asr

import android.content.Context
import android.content.Intent
import android.os.Build
import android.speech.RecognizerIntent

class GGLocalASR(private val context: Context) : BaseRecognize(context) {

    override val tag: String
        get() = "GG offline"

    /**
     * Same request as the online variant, plus a preference for offline recognition on API 23 and
     * above, where that extra exists. Both hooks are empty, so this recognizer changes no volume;
     * GGASRManager mutes around its start-up pass instead.
     */
    override fun getIntent(language: String): Intent {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
        }
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
        return intent
    }

    override fun onBeginRecognize() {
    }

    override fun onFinishRecognize() {
    }

}
