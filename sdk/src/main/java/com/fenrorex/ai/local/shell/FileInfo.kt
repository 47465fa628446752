package com.fenrorex.ai.local.shell

/**
 * One entry of an `ls -l` listing: path is the entry's name, size its size in bytes.
 */
data class FileInfo(
        val path: String? = null,
        val size: Long = 0,
        val permission: Permission? = null,
        val user: String? = null,
        val group: String? = null
)
