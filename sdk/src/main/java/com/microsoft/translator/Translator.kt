/*
 * Gives app code the remote translation calls and passes connection events on to an optional
 * ServiceListener; a missing binder is reported as ERROR_NOT_BOUND.
 */
package com.microsoft.translator

import android.content.Context
import android.os.RemoteException

import com.fenrorex.logger.Logger
import com.microsoft.translator.local.TextTranslationResult

class Translator(context: Context) : ITranslator(context) {

    interface ServiceListener {

        fun onConnected()

        fun onDisconnected()
    }

    var mCallback: ServiceListener? = null

    override fun onConnected() {
        mCallback?.onConnected()
    }

    override fun onDisconnected() {
        mCallback?.onDisconnected()
    }

    /**
     * Waits up to about two seconds for the binding, and passes an empty string as the second
     * remote argument. A RemoteException from translateTextArray is not caught here, so it reaches
     * the caller.
     */
    fun translate(apiKey: String, fromLanguageCode: String, toLanguageCode: String, text: List<String>): TextTranslationResult {
        val st = System.currentTimeMillis()
        val service = getService(true)
        val result = if (service == null)
            TextTranslationResult(Error.ERROR_NOT_BOUND, "not bound!")
        else
            TextTranslationResult(service.translateTextArray(apiKey, "", fromLanguageCode, toLanguageCode, text))
        Logger.i("local translate clock : ${System.currentTimeMillis() - st}")
        return result
    }

    fun initializeOfflineEngines(fromLanguageCode: String, toLanguageCode: String): Int {
        // Does not wait: if the binding is not up yet, connect is started and ERROR_NOT_BOUND is
        // returned at once.
        val service = getService()
        if (service == null)
            return Error.ERROR_NOT_BOUND

        return try {
            if (service.initializeOfflineEngines(fromLanguageCode, toLanguageCode))
                Error.ERROR_NONE
            else
                Error.ERROR_OTHER
        } catch (e: RemoteException) {
            e.printStackTrace()
            Error.ERROR_OTHER
        }
    }
}
