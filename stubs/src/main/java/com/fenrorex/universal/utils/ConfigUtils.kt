// Stand-in for the maker's com.fenrorex.universal.utils.ConfigUtils: reads the host app's configuration.
//
// File: File(context.filesDir, "universal_config.json"), written by the host app, read with Gson on every call
// (a missing or unreadable file gives null). Format:
// {
//   "languages": [ { "id": 3, "recognition": { "language": "en-US", "provider": 21 },
//                    "synthesis": { "language": "en-US", "provider": 21 },
//                    "translate": { "language": "en", "provider": 22 } }, ... ],
//   "offline":   [ { "from": 0, "to": 3 }, ... ],           // offline pairs, by language id
//   "keys":      { "2": { "translate": { "key": "..." } } }  // keys by slot
// }
package com.fenrorex.universal.utils

import android.content.Context
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.gson.GsonFactory
import java.io.File

object ConfigUtils {
    private const val FILE_NAME = "universal_config.json"

    /** An offline language pair. */
    class OfflineConfig(val from: Language, val to: Language)

    /** The keys of one slot. */
    class Keys(var translate: Key? = null)
    class Key(var key: String? = null)

    private class IdPair(var from: Int = 0, var to: Int = 0)
    private class ConfigFile(
        var languages: List<Language>? = null,
        var offline: List<IdPair>? = null,
        var keys: Map<String, Keys>? = null
    )

    private fun read(context: Context): ConfigFile? = try {
        val file = File(context.filesDir, FILE_NAME)
        if (file.isFile) GsonFactory.gson.fromJson(file.readText(), ConfigFile::class.java) else null
    } catch (e: Exception) {
        null
    }

    fun getLanguage(context: Context, id: Int): Language? = read(context)?.languages?.firstOrNull { it.id == id }

    /** The offline pairs whose two languages are both configured. */
    fun getOfflineConfigList(context: Context): List<OfflineConfig>? {
        val config = read(context) ?: return null
        val byId = config.languages.orEmpty().associateBy { it.id }
        return config.offline?.mapNotNull { pair ->
            val from = byId[pair.from]
            val to = byId[pair.to]
            if (from != null && to != null) OfflineConfig(from, to) else null
        }
    }

    fun getKey(context: Context, slot: Int): Keys? = read(context)?.keys?.get(slot.toString())
}
