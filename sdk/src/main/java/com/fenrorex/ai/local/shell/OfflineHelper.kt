/*
 * Copies offline model files from a local cache into the data folders of speech-recognition,
 * text-to-speech and translation apps through ShellUtil shell calls, then reapplies the FileInfo
 * read for each target package with ShellUtil.setProperty. After a successful push, the matching
 * language-ID list is rebuilt by rescanning the destination folder, and getLocalLangIds and
 * hasLocalPacket answer from those lists. Engine type and provider pairs (21 for ASR and TTS, 22
 * for MT) select cache paths, package names and lists, and any other pair gives null. The three
 * lists live in fields of this object, are shared by all callers, and are filled on first read or
 * on refresh.
 */
package com.fenrorex.ai.local.shell

import android.content.Context
import android.text.TextUtils
import com.fenrorex.ai.local.LConstant
import com.fenrorex.ai.local.LConstant.ENGINE_TYPE_ASR
import com.fenrorex.ai.local.LConstant.ENGINE_TYPE_MT
import com.fenrorex.ai.local.LConstant.ENGINE_TYPE_TTS
import com.fenrorex.logger.Logger
import java.io.File

object OfflineHelper {
    /**
     * Returns true only if the source exists, destPath exists or is created, the copy reply state
     * is 0 and the setProperty reply state is 0. An entry of the same name already in destPath is
     * deleted before copying. A missing source returns false without creating anything.
     */
    private fun pushToLocal(srcPath : String, destPath : String, localInfo : FileInfo): Boolean {
        // The listing is taken before mkdirs, so a missing destination gives null or empty and the
        // duplicate check is skipped.
        val localASR = ShellUtil.getFileList(destPath)
        var state = false
        val cacheFile = File(srcPath)
        if (cacheFile.exists()) {
            state = ShellUtil.isExist(destPath)
            if (!state) {
                state = ShellUtil.mkdirs(destPath)
            }
            if (state) {
                val name = cacheFile.name
                if (localASR != null && localASR.isNotEmpty()) {
                    if (isExist(localASR, name)) {
                        Logger.i("exist file $name")
                        ShellUtil.delete("$destPath/$name")
                    }
                }
                // The copy keeps the source's own name: src "/cache/en-US" lands at
                // "destPath/en-US".
                var reply = ShellUtil.copyDirectory(srcPath, "$destPath/$name")
                state = reply.state == 0
                if (state) {
                    // The properties are applied to destPath itself, not only to the copied entry.
                    val reply1 = ShellUtil.setProperty(destPath, localInfo)
                    state = reply1 != null && reply1.state == 0
                }
            } else Logger.w("create folder failure")
        } else Logger.w("local cache is null")
        return state
    }

    /**
     * Copies each listed entry into the fixed package folder under the same relative path. It does
     * not delete existing targets and does not refresh the ASR language cache.
     */
    fun pushPrefsToLocalGGASR(srcPath: String): Boolean {
        var state = false
        val localInfo = ShellUtil.getFileInfo(LConstant.DATA_PATH, LConstant.GG_ASR_ID)
        if (localInfo != null) {
            val dstPath = "/data/data/com.google.android.googlequicksearchbox"
            val reply = ShellUtil.getFileList(srcPath)
            if (reply != null && reply.isNotEmpty()) {
                var copied = true
                // The copy call sits left of && so it runs for every entry even after a failure;
                // with copied first, short-circuiting would skip the remaining copies.
                for (file in reply)
                    // Every copy and then setProperty must succeed; an empty or unreadable source
                    // always gives false.
                    copied = ShellUtil.copyDirectory("$srcPath/${file.path}", "$dstPath/${file.path}").state == 0 && copied
                // setProperty runs even when some copy failed.
                val result = ShellUtil.setProperty(dstPath, localInfo)
                state = copied && result != null && result.state == 0
            }
        } else Logger.w("asr local is null")
        return state
    }

    /**
     * Without the FileInfo for GG_ASR_ID, nothing is copied and false is returned.
     */
    fun pushToLocalGGASR(srcPath: String): Boolean {
        var state = false
        val localInfo = ShellUtil.getFileInfo(LConstant.DATA_PATH, LConstant.GG_ASR_ID)
        if (localInfo != null) {
            state = pushToLocal(srcPath, LConstant.GG_ASR_DEST_PATH, localInfo)
        } else Logger.w("asr local is null")
        // Refreshing only on success leaves the cached list unchanged after a failed push.
        if (state) getLocalGGASRLangId(true)
        return state
    }

    fun pushToLocalMSMT(srcPath: String): Boolean {
        var state = false
        // Translation reads its FileInfo under EXDATA_PATH, while the other engines use DATA_PATH.
        val localInfo = ShellUtil.getFileInfo(LConstant.EXDATA_PATH, LConstant.MS_MT_ID)
        if (localInfo != null) {
            state = pushToLocal(srcPath, LConstant.MS_MT_DEST_PATH, localInfo)
        } else Logger.w("mt local is null")
        if (state) getLocalMSMTLangId(true)
        return state
    }

    fun pushToLocalGGTTS(srcPath: String): Boolean {
        var state = false
        val localInfo = ShellUtil.getFileInfo(LConstant.DATA_PATH, LConstant.GG_TTS_ID)
        if (localInfo != null) {
            // This literal destination must match the folder scanned in getLocalGGTTSLangId, or
            // pushed voices are not listed.
            state = pushToLocal(srcPath, "/data/data/com.google.android.tts/app_voices_greco_v15", localInfo)
        } else Logger.w("tts local is null")
        if (state) getLocalGGTTSLangId(true)
        return state
    }

    /**
     * 返回上级目录, 路径中没有"/"时返回原路径
     * @param path 当前路径
     * @return 上级目录
     */
    fun getParent(path: String): String {
        // "/a/b/c" gives "/a/b", "/a" gives "" (index 0), and "/a/b/" gives "/a/b".
        val index = path.lastIndexOf("/")
        return if (index >= 0)
            path.substring(0, index)
        else path
    }

    /**
     * Compares the bare file name with FileInfo.path, as the directory listing is used here.
     */
    private fun isExist(list: List<FileInfo>, name: String): Boolean {
        var exist = false
        for (info in list)
            if (name == info.path) {
                exist = true
                break
            }
        return exist
    }

    /**
     * Both path and size must match, so a same-named entry of a different size does not count.
     */
    private fun isExist(list: List<FileInfo>, item: FileInfo): Boolean {
        var exist = false
        for (info in list)
            if (item.path == info.path && item.size == info.size) {
                exist = true
                break
            }
        return exist
    }

    /**
     * For example, ENGINE_TYPE_MT with provider 21 gives null, since MT maps only provider 22.
     */
    fun getCachePathBy(type : Int, provider : Int): String? =
        when (type) {
            ENGINE_TYPE_ASR -> {
                when (provider) {
                    21 -> LConstant.GG_ASR_CACHE_PATH
                    else -> null
                }
            }
            ENGINE_TYPE_TTS -> {
                when (provider) {
                    21 -> LConstant.GG_TTS_CACHE_PATH
                    else -> null
                }
            }
            ENGINE_TYPE_MT -> {
                when (provider) {
                    22 -> LConstant.MS_MT_CACHE_PATH
                    else -> null
                }
            }
            else -> null
        }

    /**
     * Scans the installed packages in order and returns the versionName of the package mapped from
     * type and provider. It gives null for an unmapped pair or a package absent from the list.
     */
    fun getAPPVersion(context: Context, type: Int, provider: Int): String? {
        val packageName = getPackageName(type, provider)
        if (!TextUtils.isEmpty(packageName)) {
            val pManager = context.packageManager
            // 获取手机内所有应用
            val list = pManager.getInstalledPackages(0) ?: return null
            if (list.isNotEmpty()) {
                for (info in list) {
                    if (info.packageName == packageName) {
                        return info.versionName
                    }
                }
            }
        }
        return null
    }

    /**
     * Uses the same type and provider table as getCachePathBy, so both must change together.
     */
    private fun getPackageName(type : Int, provider : Int): String? =
            when (type) {
                ENGINE_TYPE_ASR -> {
                    when (provider) {
                        21 -> LConstant.GG_ASR_ID
                        else -> null
                    }
                }
                ENGINE_TYPE_TTS -> {
                    when (provider) {
                        21 -> LConstant.GG_TTS_ID
                        else -> null
                    }
                }
                ENGINE_TYPE_MT -> {
                    when (provider) {
                        22 -> LConstant.MS_MT_ID
                        else -> null
                    }
                }
                else -> null
            }


    /**
     * Reads the cached lists without forcing a rescan; the first call for an engine triggers its
     * scan.
     */
    fun getLocalLangIds(type : Int, provider: Int): List<Int>? =
            when (type) {
                ENGINE_TYPE_ASR -> {
                    when (provider) {
                        21 -> getLocalGGASRLangId()
                        else -> null
                    }
                }
                ENGINE_TYPE_TTS -> {
                    when (provider) {
                        21 -> getLocalGGTTSLangId()
                        else -> null
                    }
                }
                ENGINE_TYPE_MT -> {
                    when (provider) {
                        22 -> getLocalMSMTLangId()
                        else -> null
                    }
                }
                else -> null
            }

    /**
     * null means not yet scanned. For ASR it also means the last scan found no entries.
     */
    private var ggASRLocalLangIds : MutableList<Int>? = null
    /*从模型目录的文件名解析本地语言ID*/
    @JvmOverloads
    fun getLocalGGASRLangId(refresh : Boolean = false) : MutableList<Int>? {
        // An empty or unreadable ASR folder stores null, so each later call rescans until files
        // appear. Unlike TTS and MT, the ASR list has no built-in IDs.
        if (refresh || ggASRLocalLangIds == null) {
            var result : MutableList<Int>? = null
            val reply = ShellUtil.getFileList(LConstant.GG_ASR_DEST_PATH)
            if (reply != null && reply.isNotEmpty()) {
                result = ArrayList()
                for (item in reply) {
                    val path = item.path
                    if (!path.isNullOrEmpty()) {
                        val id = LConstant.getLangIdFromGGASR(path)
                        // -1 marks a name the LConstant parser does not recognise, so that file is
                        // skipped.
                        if (id != -1) result.add(id)
                    }
                }
            }
            ggASRLocalLangIds = result
        }
        return ggASRLocalLangIds
    }

    private var ggTTSLocalLangIds : MutableList<Int>? = null
    @JvmOverloads
    fun getLocalGGTTSLangId(refresh : Boolean = false) : MutableList<Int>? {
        if (refresh || ggTTSLocalLangIds == null) {
            // The list always starts with 3, even when the folder is empty or missing. A file
            // parsing to 3 adds a duplicate, which membership checks ignore.
            val result = ArrayList<Int>()
            result.add(3)// 这个是默认带有的
            val reply = ShellUtil.getFileList("/data/data/com.google.android.tts/app_voices_greco_v15")
            if (reply != null && reply.isNotEmpty()) {
                for (item in reply) {
                    val path = item.path
                    if (!path.isNullOrEmpty()) {
                        val id = LConstant.getLangIdFromGGTTS(path)
                        if (id != -1) result.add(id)
                    }
                }
            }
            ggTTSLocalLangIds = result
        }
        return ggTTSLocalLangIds
    }

    private var msMTLocalLangIds : MutableList<Int>? = null
    @JvmOverloads
    fun getLocalMSMTLangId(refresh : Boolean = false) : MutableList<Int>? {
        if (refresh || msMTLocalLangIds == null) {
            // These six IDs are always present whatever the folder holds, so hasLocalPacket is
            // true for them even with no files pushed.
            val result = ArrayList<Int>()
            result.add(3)// 这个是默认带有的
            result.add(6)
            result.add(4)
            result.add(5)
            result.add(7)
            result.add(8)
            val reply = ShellUtil.getFileList(LConstant.MS_MT_DEST_PATH)
            if (reply != null && reply.isNotEmpty()) {
                for (item in reply) {
                    val path = item.path
                    if (!path.isNullOrEmpty()) {
                        val id = LConstant.getLangIdFromMSMT(path)
                        if (id != -1) result.add(id)
                    }
                }
            }

            msMTLocalLangIds = result
        }
        return msMTLocalLangIds
    }

    /**
     * 本地是否具备
     */
    fun hasLocalPacket(id : Int, type: Int, provider: Int) : Boolean {
        var exist = false
        val list = getLocalLangIds(type, provider)
        if (list != null && list.isNotEmpty()) {
            for (tmp in list) {
                if (tmp == id) {
                    exist = true
                    break
                }
            }
        } else Logger.i("list is null")
        return exist
    }

    /**
     * Returns whatever cleanAppData returns; the cached ASR language list is not touched here.
     */
    fun cleanGGASRData() = ShellUtil.cleanAppData(LConstant.GG_ASR_ID)

    /**
     * Delegates to Command.kill with the ASR package id.
     */
    fun killGGASR() {
        Command.kill(LConstant.GG_ASR_ID)
    }
}
