/*
 * Variant of the base synthesis that only sets its log tag.
 */
package com.fenrorex.ai.local.tts

import android.content.Context

class GGLocalTTS(context: Context) : BaseSynthesis(context) {

    override val tag: String
            get() = "GG offline tts"

}
