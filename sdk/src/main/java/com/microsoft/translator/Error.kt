/*
 * Result codes from Translator: zero means success, the others mean failure.
 */
package com.microsoft.translator

object Error {
    const val ERROR_NONE = 0
    const val ERROR_OTHER = 500
    const val ERROR_NOT_BOUND = 501
}
