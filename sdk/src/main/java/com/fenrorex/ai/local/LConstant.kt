/*
 * Holds the local language-pack settings in one place: broadcast action and extra key, package IDs
 * of the speech and translation apps, engine types, pack states, server endpoint, error codes, and
 * install, cache and backup paths. It also maps between the SDK's integer language IDs and each
 * engine's own language names. Each getLangIdFrom function returns -1 for an unlisted name. Each
 * matching get...LangName returns "" for an unlisted ID. The tables use the same numbers
 * throughout, so 18 is "jp" for YD and TH, "ja-JP" for GG ASR, "ja-jp-x-htm" for GG TTS and
 * "ja.en" for MS.
 */
package com.fenrorex.ai.local

import android.os.Build
import android.os.Environment
import com.fenrorex.universal.common.Constant

/**
 * The non-const vals are computed once, when the object is first used. They read the external
 * storage directory, Build.VERSION and Constant.PATH_INTERNAL/PATH_CACHE at that moment and never
 * recompute.
 */
object LConstant {

    /**
     * Other apps' external data folders sit under this root, and MS_MT_DEST_PATH is built on it.
     */
    val EXDATA_PATH = Environment.getExternalStorageDirectory().absolutePath + "/Android/data"
    const val DATA_PATH = "/data/data"

    // ------------------------ Packet Update Action -------------------------
    const val ACTION_PACKET_UPDATE = "com.fenrorex.ai.local.PacketUpdate"
    const val EXTRA_LANGID = "LanguageId"

    // ------------------------ App ID -------------------------
    const val GG_ASR_ID = "com.google.android.googlequicksearchbox"
    const val GG_TTS_ID = "com.google.android.tts"
    const val MS_MT_ID = "com.microsoft.translator"

    // ------------------------ Engine Type ------------------------
    const val ENGINE_TYPE_ASR = 0
    const val ENGINE_TYPE_TTS = 1
    const val ENGINE_TYPE_MT = 2

    // ------------------------ SQLite ------------------------
    const val DB_NAME = "local_language_pack.db"

    // ------------------------ Pack State ------------------------
    const val PACK_STATE_UPDATEABLE = 0   // 可更新
    const val PACK_STATE_DOWNLOADING = 1  // 下载中
    const val PACK_STATE_DOWNLOADPAUSE = 2  // 下载暂停
    const val PACK_STATE_DOWNLOADFINISH = 3 // 下载结束
    const val PACK_STATE_COMPLETED = 4    // 安装完成
    const val PACK_STATE_PUSHING = 5

    // ------------------------ Server ------------------------
    const val HTTP_URL = "https://www.translate-server.example/webapi/"
    const val SYNCH_PATH = "/mono-biz-app/translation/confOfflinePackage"

    const val EXTRA_DELAY_COUNT = "TranslateQueryDelay"
    // ------------------------ Error Code ------------------------
    const val ERROR_AUDIO = 3
    /**
     * Together with ERROR_AUDIO, these nine codes use each value from 1 to 9 exactly once. They
     * are listed by name rather than by value, so a new code must pick an unused number.
     */
    const val ERROR_CLIENT = 5
    const val ERROR_INSUFFICIENT_PERMISSIONS = 9
    const val ERROR_NETWORK = 2
    const val ERROR_NETWORK_TIMEOUT = 1
    const val ERROR_NO_MATCH = 7
    const val ERROR_RECOGNIZER_BUSY = 8
    const val ERROR_SERVER = 4
    const val ERROR_SPEECH_TIMEOUT = 6

    // ------------------------ Path Define ------------------------
    /**
     *  GG Path
     *  ====================================================================
     */
    val GG_ASR_DEST_PATH = "/data/data/com.google.android.googlequicksearchbox/app_g3_models"

    /**
     *  GG-TTS
     *  ====================================================================
     */
    private fun getTTSPath(): String {
        // From Android 7.0 (API 24) the TTS data root is user 0's device-protected directory;
        // older versions use DATA_PATH.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) "/data/user_de/0" else DATA_PATH
    }

    /**
     * getTTSPath is called once per val during object init, so both TTS paths always share the
     * same root. On API 28, for example, GG_TTS_DEST_PATH is
     * "/data/user_de/0/com.google.android.tts/app_voices_greco_v15".
     */
    val GG_TTS_DEST_PATH_PARENT = getTTSPath() + "/com.google.android.tts"
    val GG_TTS_DEST_PATH = getTTSPath() + "/com.google.android.tts/app_voices_greco_v15"

    /**
     *  MS
     *  ====================================================================
     */
    val MS_MT_DEST_PATH = EXDATA_PATH + "/com.microsoft.translator/files/Download"

    /**
     *  YD
     *  ====================================================================
     */
    val YD_ASR_DEST_PATH = Constant.PATH_INTERNAL + "/offline/25/model"

    // -------------------------- Cache Path --------------------------
    val OFFLINE_CACHE_PATH = Constant.PATH_CACHE + "/offline"

    /**
     * Every cache folder sits under OFFLINE_CACHE_PATH, laid out as engine type then vendor
     * (asr/gg, asr/th, asr/yd, tts/gg, mt/ms).
     */
    val GG_ASR_CACHE_PATH = OFFLINE_CACHE_PATH + "/asr/gg"
    val TH_ASR_CACHE_PATH = OFFLINE_CACHE_PATH + "/asr/th"

    val GG_TTS_CACHE_PATH = OFFLINE_CACHE_PATH + "/tts/gg"

    val MS_MT_CACHE_PATH = OFFLINE_CACHE_PATH + "/mt/ms"

    val YD_ASR_CACHE_PATH = OFFLINE_CACHE_PATH + "/asr/yd"

    // --------------------------Backup Path --------------------------
    val GG_ASR_BACKUP_PATH = Constant.PATH_INTERNAL + "/com.fenrorex.ai.local/.backup"
    /**
     * The prefs and language folders are subfolders of GG_ASR_BACKUP_PATH, so moving that path
     * moves both.
     */
    val GG_ASR_BACKUP_PREFS = GG_ASR_BACKUP_PATH + "/prefs"
    val GG_ASR_BACKUP_LANGUAGE = GG_ASR_BACKUP_PATH + "/language"

    const val GGASR_PREFS_NAME = "ggasr_prefs.zip"
    /**
     * Holds the same package string as GG_TTS_ID.
     */
    const val GOOGLE_TTS_ENGINE = "com.google.android.tts"

    // TH 存储的零时位置
    private val LOCAL_THSTT_PATH = Environment.getExternalStorageDirectory().absolutePath + "/.models"

    // The path is fixed; assigned values are ignored
    var localTHSTTPath: String
        get() = LOCAL_THSTT_PATH
        set(path) {}


    /**
     * Matching is exact and case-sensitive, so "cn" gives 0 but "CN" falls through to -1.
     * getYDASRLangName is the inverse for the same four IDs.
     */
    fun getLangIdFromYDASR(name:String):Int {
        when(name) {
            "cn" -> return 0    // 中文
            "en" -> return 3    // 英文（美国）
            "jp" -> return 18   // 日语
            "ko" -> return 19   // 韩语
        }
        return -1
    }

    /**
     * Unlisted IDs, for example 1 or 6, return an empty string rather than null.
     */
    fun getYDASRLangName(id:Int):String{
        when(id) {
            0 -> return "cn"    // 中文
            3 -> return "en"    // 英文（美国）
            18 -> return "jp"   // 日语
            19 -> return "ko"   // 韩语
        }
        return ""
    }

    /**
     * Covers the YD set minus Korean, so "ko" returns -1 here.
     */
    fun getLangIdFromTHASR(name:String):Int {
        when(name) {
            "cn" -> return 0    // 中文
            "en" -> return 3    // 英文（美国）
            "jp" -> return 18   // 日语
        }
        return -1
    }

    /**
     * Because Korean is absent, 19 returns "" here although getYDASRLangName(19) gives "ko".
     */
    fun getTHASRLangName(id:Int):String{
        when(id) {
            0 -> return "cn"    // 中文
            3 -> return "en"    // 英文（美国）
            18 -> return "jp"   // 日语
        }
        return ""
    }

    /**
     * Names are locale tags with script or region. Only the fourteen listed tags are recognised,
     * and e.g. "en-IN" gives -1.
     */
    fun getLangIdFromGGASR(name:String):Int {
        when(name) {
            "cmn-Hans-CN" -> return 0   // 中文（大陆）
            "yue-Hant-HK" -> return 1   // 中文（港澳台）
            "en-US" -> return 3         // 英文（美国）
            "en-AU" -> return 4         // 英文（澳大利亚）
            "en-GB" -> return 6
            "ja-JP" -> return 18        // 日语
            "ko-KR" -> return 19        // 韩语
            "de-DE" -> return 11        // 德语
            "es-ES" -> return 12        // 西班牙语
            "fr-FR" -> return 16        // 法语
            "it-IT" -> return 17        // 意语
            "nl-NL" -> return 20        // 荷兰语
            "pt-BR" -> return 22        // 葡萄牙语
            "ru-RU" -> return 24        // 俄语
        }
        return -1
    }

    /**
     * The branches are not in numeric order, but each listed ID returns exactly the tag that
     * getLangIdFromGGASR maps back to the same ID.
     */
    fun getGGASRLangName(id:Int):String{
        when(id) {
            0 -> return "cmn-Hans-CN"   // 中文（大陆）
            1 -> return "yue-Hant-HK"   // 中文（港澳台）
            3 -> return "en-US"         // 英文（美国）
            4 -> return "en-AU"         // 英文（澳大利亚）
            6 -> return "en-GB"
            18 -> return "ja-JP"        // 日语
            19 -> return "ko-KR"        // 韩语
            11 -> return "de-DE"        // 德语
            12 -> return "es-ES"        // 西班牙语
            16 -> return "fr-FR"        // 法语
            17 -> return "it-IT"        // 意语
            20 -> return "nl-NL"        // 荷兰语
            22 -> return "pt-BR"        // 葡萄牙语
            24 -> return "ru-RU"        // 俄语
        }
        return ""
    }

    /**
     * Names are voice IDs, lowercase, with a voice suffix, except "en-us", which has none. A
     * differently cased or differently suffixed voice returns -1.
     */
    fun getLangIdFromGGTTS(name:String):Int {
        when(name) {
            "cmn-cn-x-ssa" -> return 0        // "中文（大陆）"
            "yue-hk-x-jar" -> return 1        // "中文（港澳台）"
            "en-us" -> return 3               // "英文（美国）"
            "en-au-x-afh" -> return 4         // "英文（澳大利亚）"
            "en-gb-x-fis" -> return 6         // "英文（英国）"
            "de-de-x-nfh" -> return 11        // "德语"
            "es-es-x-ana" -> return 12        // "西班牙语"
            "fr-fr-x-vlf" -> return 16        // "法语"
            "it-it-x-kda" -> return 17        // "意语"
            "ja-jp-x-htm" -> return 18        // "日语"
            "ko-kr-x-ism" -> return 19        // "韩语"
            "nl-nl-x-tfb" -> return 20        // "荷兰语"
            "pt-br-x-afs" -> return 22        // "葡萄牙语"
            "ru-ru-x-dfc" -> return 24        // "俄语"
        }
        return -1
    }

    /**
     * Each listed ID round-trips through getLangIdFromGGTTS, e.g. 20 gives "nl-nl-x-tfb", which
     * maps back to 20.
     */
    fun getGGTTSLangName(id:Int):String{
        when(id) {
            0 -> return "cmn-cn-x-ssa"        // "中文（大陆）"
            1 -> return "yue-hk-x-jar"        // "中文（港澳台）"
            3 -> return "en-us"               // "英文（美国）"
            4 -> return "en-au-x-afh"         // "英文（澳大利亚）"
            6 -> return "en-gb-x-fis"         // "英文（英国）"
            11 -> return "de-de-x-nfh"        // "德语"
            12 -> return "es-es-x-ana"        // "西班牙语"
            16 -> return "fr-fr-x-vlf"        // "法语"
            17 -> return "it-it-x-kda"        // "意语"
            18 -> return "ja-jp-x-htm"        // "日语"
            19 -> return "ko-kr-x-ism"        // "韩语"
            20 -> return "nl-nl-x-tfb"        // "荷兰语"
            22 -> return "pt-br-x-afs"        // "葡萄牙语"
            24 -> return "ru-ru-x-dfc"        // "俄语"
        }
        return ""
    }

    /**
     * e.g. "fr.en.v2" splits into three parts, keeps "fr.en" and returns 16; a name with no dot,
     * such as "yue-hk-x-jar", is matched whole.
     */
    fun getLangIdFromMSMT(name:String):Int{
        // Splitting on "." always yields at least one element. For example, "en" splits to one
        // part and is matched whole, giving 3, while "en.x" becomes "en.x" and gives -1.
        var list = name.split(".")
        if(list.isNotEmpty()) {
            // Only the first two dot-separated parts identify the language pair
            var str = if (list.size >= 2) list[0] + '.' + list[1] else name
            when(str){
                "zh-Hans.en" -> return 0    // 简体中文-英文
                "yue-hk-x-jar" -> return 1
                "en" -> return 3
                "fr.en" -> return 16    // 法语-英文
                "es.en" -> return 12    // 西班牙语-英文
                "de.en" -> return 11    // 德语-英文
                "ru.en" -> return 24    // 俄语-英文
                "it.en" -> return 17    // 意大利语-英文
                "ja.en" -> return 18    // 日语-英文
                "ko.en" -> return 19    // 韩语-英文
                "vi.en" -> return 64    // 越南语-英文
                "pt.en" -> return 22    // 葡萄牙语-英文
                "nl.en" -> return 20    // 荷兰语-英文
            }
        }
        return -1
    }

    /**
     * Not one-to-one: IDs 3, 4 and 6 all give "en", and getLangIdFromMSMT("en") returns 3. So 4 or
     * 6 comes back as 3 after a round trip. ID 64 appears only in the MS tables.
     */
    fun getMSMTLangName(id:Int):String{
        when(id) {
            0 -> return "zh-Hans.en"        // "简体中文-英文"
            1 -> return "yue-hk-x-jar"        // "繁体中文-英文"
            3 -> return "en"               // "英文（美国）"
            4 -> return "en"         // "英文（澳大利亚）"
            6 -> return "en"               // "英文（英国）"
            11 -> return "de.en"        // "德语"
            12 -> return "es.en"        // "西班牙语"
            16 -> return "fr.en"        // "法语"
            17 -> return "it.en"        // "意语"
            18 -> return "ja.en"        // "日语"
            19 -> return "ko.en"        // "韩语"
            20 -> return "nl.en"        // "荷兰语"
            22 -> return "pt.en"        // "葡萄牙语"
            24 -> return "ru.en"        // "俄语"
            64 -> return "vi.en"        // "越南语"

        }
        return ""
    }
}
