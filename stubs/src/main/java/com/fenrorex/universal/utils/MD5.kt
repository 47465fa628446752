// Stand-in for the maker's com.fenrorex.universal.utils.MD5: lowercase hex MD5 of a string (UTF-8) or a file.
package com.fenrorex.universal.utils

import java.io.File
import java.security.MessageDigest

object MD5 {
    fun md5(text: String): String = hex(MessageDigest.getInstance("MD5").digest(text.toByteArray()))

    /** null when the file is missing or unreadable */
    fun md5(file: File): String? = try {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        hex(digest.digest())
    } catch (e: Exception) {
        null
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
