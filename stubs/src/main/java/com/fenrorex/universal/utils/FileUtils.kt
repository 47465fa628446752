// Stand-in for the maker's com.fenrorex.universal.utils.FileUtils.
package com.fenrorex.universal.utils

import java.io.File

object FileUtils {
    /** The file's bytes, or null when the path is null or names no readable file. */
    fun fileToBytes(path: String?): ByteArray? = try {
        path?.let { File(it) }?.takeIf { it.isFile }?.readBytes()
    } catch (e: Exception) {
        null
    }
}
