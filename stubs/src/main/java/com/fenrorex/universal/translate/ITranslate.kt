// Stand-in for the maker's com.fenrorex.universal.translate.ITranslate.
package com.fenrorex.universal.translate

import com.fenrorex.universal.entity.translate.TransResult

interface ITranslate {
    fun retryCount(count: Int)
    fun onDestroy()
    fun translate(session: Int, query: String, fromId: Int, toId: Int): TransResult
}
