package com.fenrorex.ai.local.impl

import android.content.Context
import com.fenrorex.ai.local.shell.LocalHelper
import com.fenrorex.logger.Logger

object InitManager {

    /**
     * Restarts the Translator app's service: its process is stopped, and Translator binds it
     * again when the connection drops.
     */
    fun retryMSMT(context: Context, count: Int) {
        Logger.i("retry local translate service, $count")
        LocalHelper.killMSMT()
    }
}
