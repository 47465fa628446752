// Stand-in for the maker's com.fenrorex.universal.utils.Converter: hands on to opencc4j (Taiwan traditional).
package com.fenrorex.universal.utils

import android.content.Context
import com.github.houbb.opencc4j.util.ZhTwConverterUtil

object Converter {
    @Suppress("UNUSED_PARAMETER")
    fun chineseToTraditional(context: Context, text: String): String = ZhTwConverterUtil.toTraditional(text)
}
