// Stand-in for the maker's com.fenrorex.universal.utils.LanguageUtil, over the language ids of LConstant's tables.
package com.fenrorex.universal.utils

import java.util.Locale

object LanguageUtil {
    /** language id -> (BCP 47 tag, Microsoft Translator code) */
    private val TABLE = mapOf(
        0 to ("zh-CN" to "zh-Hans"), 1 to ("zh-HK" to "yue"), 2 to ("zh-TW" to "zh-Hant"),
        3 to ("en-US" to "en"), 4 to ("en-AU" to "en"), 6 to ("en-GB" to "en"),
        11 to ("de-DE" to "de"), 12 to ("es-ES" to "es"), 16 to ("fr-FR" to "fr"), 17 to ("it-IT" to "it"),
        18 to ("ja-JP" to "ja"), 19 to ("ko-KR" to "ko"), 20 to ("nl-NL" to "nl"), 22 to ("pt-BR" to "pt"),
        24 to ("ru-RU" to "ru"), 64 to ("vi-VN" to "vi")
    )

    /** The locale of a language id; the default locale for an unknown id. */
    fun getLocal(id: Int): Locale = TABLE[id]?.let { Locale.forLanguageTag(it.first) } ?: Locale.getDefault()

    /** The Microsoft Translator code of a language id; "" for an unknown id. */
    fun getMicrosoftMTLang(id: Int): String = TABLE[id]?.second ?: ""
}
