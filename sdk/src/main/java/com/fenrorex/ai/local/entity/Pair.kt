/*
 * Holds a source and destination language id pair. equals and hashCode compare only these two
 * fields.
 */
package com.fenrorex.ai.local.entity

data class Pair(val srcLangId: Int, val dstLangId: Int) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Pair

        if (srcLangId != other.srcLangId) return false
        if (dstLangId != other.dstLangId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = srcLangId
        // For example, (1, 2) hashes to 31 * 1 + 2 = 33.
        result = 31 * result + dstLangId
        return result
    }
}
