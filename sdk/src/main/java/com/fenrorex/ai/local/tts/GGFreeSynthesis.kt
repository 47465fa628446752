/*
 * Synthesis on the base engine that only sets its log tag.
 */
package com.fenrorex.ai.local.tts

import android.content.Context

class GGFreeSynthesis(context: Context) : BaseSynthesis(context){

    override val tag: String
            get() = "GG online tts"

}
