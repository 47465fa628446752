// Stand-in for the Microsoft Translator app's bound service
// (com.microsoft.translator/com.microsoft.translator.service.app.TranslationService) that the library's
// Translator binds: a binder of the AIDL contract ITranslatorApi. It can't translate: each text comes back
// marked with the target language ("[en] text"). It keeps the pairs whose offline engines it was asked to
// initialize and answers error 500 for any other pair. kill() acts as the app's process dying and starting
// anew: the death recipients are told and the initialized pairs forgotten. failNext(code, message) makes the
// next translation answer that error. Under Robolectric a host registers it for COMPONENT with
// shadowOf(application).setComponentNameAndServiceForBindService(COMPONENT, service).
package com.microsoft.translator.service.app

import android.content.ComponentName
import android.os.IBinder

class TranslationServiceStandIn : ITranslatorApi.Stub() {

    /** Pairs ("from>to") whose offline engines are initialized. */
    private val initialized = HashSet<String>()

    /** Every initializeOfflineEngines call, as "from>to", in order. */
    val initCalls: MutableList<String> = ArrayList()

    private val deathRecipients = ArrayList<IBinder.DeathRecipient>()
    private var nextError: TranslationResult? = null

    @Synchronized
    override fun initializeOfflineEngines(from: String?, to: String?): Boolean {
        if (from.isNullOrEmpty() || to.isNullOrEmpty()) return false
        initCalls.add("$from>$to")
        initialized.add("$from>$to")
        return true
    }

    @Synchronized
    override fun translateTextArray(apiKey: String?, category: String?, from: String?, to: String?,
                                    texts: MutableList<String>?): TranslationResult {
        nextError?.let { nextError = null; return it }
        if ("$from>$to" !in initialized)
            return TranslationResult(500, "offline engines for $from>$to are not initialized", null)
        return TranslationResult(0, null, texts.orEmpty().map { "[$to] $it" })
    }

    @Synchronized
    fun failNext(code: Int, message: String?) {
        nextError = TranslationResult(code, message, null)
    }

    fun kill() {
        val told = synchronized(this) {
            initialized.clear()
            ArrayList(deathRecipients).also { deathRecipients.clear() }
        }
        told.forEach { it.binderDied() }
    }

    @Synchronized
    override fun linkToDeath(recipient: IBinder.DeathRecipient, flags: Int) {
        deathRecipients.add(recipient)
    }

    @Synchronized
    override fun unlinkToDeath(recipient: IBinder.DeathRecipient, flags: Int): Boolean =
        deathRecipients.remove(recipient)

    companion object {
        val COMPONENT = ComponentName("com.microsoft.translator",
            "com.microsoft.translator.service.app.TranslationService")
    }
}
