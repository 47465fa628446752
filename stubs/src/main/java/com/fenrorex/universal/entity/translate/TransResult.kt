// Stand-in for the maker's translation result types (com.fenrorex.universal.entity.translate).
package com.fenrorex.universal.entity.translate

class TransResult(
    val session: Int,
    val from: String,
    val to: String,
    val code: Int,
    val message: String,
    val results: Array<Result>?
)

class Result(val source: String?, val text: String, val type: Int, val extra: String?)
