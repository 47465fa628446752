package com.fenrorex.ai.local.shell

/**
 * Outcome of a shell command: its exit state (0 is success), what it printed and its error output.
 */
data class ExecuteReply(
        val state: Int,
        val reply: String? = null,
        val error: String? = null
)
