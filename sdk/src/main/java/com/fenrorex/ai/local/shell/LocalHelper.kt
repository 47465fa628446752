/*
 * Moves downloaded language-model folders into the data directories of local speech-recognition,
 * text-to-speech and translation engines through ShellUtil, then rescans those directories to
 * cache which language ids each engine holds. Each push method fetches a reference FileInfo,
 * passes it to pushToLocal so setProperty can apply it to the target folder, and on success forces
 * a rescan of that engine's id list. Lookups keyed by engine type and provider number route to the
 * per-engine scanners, which reuse the cached list until a refresh is requested. Deletion maps a
 * language id to each engine's entry name and removes it.
 */
package com.fenrorex.ai.local.shell

import android.content.Context
import android.content.pm.PackageInfo
import android.text.TextUtils
import com.fenrorex.ai.local.LConstant
import com.fenrorex.ai.local.LConstant.ENGINE_TYPE_ASR
import com.fenrorex.ai.local.LConstant.ENGINE_TYPE_MT
import com.fenrorex.ai.local.LConstant.ENGINE_TYPE_TTS
import com.fenrorex.logger.Logger
import java.io.File
import java.io.IOException

/**
 * A singleton whose five cached id lists are plain vars with no locking, shared by every caller; a
 * push or a refresh call replaces the list that later reads return.
 */
object LocalHelper {
    /**
     * A null cache means no scan has run yet, or the last scan found the engine folder missing or
     * empty.
     */
    private var ggASRLocalLangIds: List<Int>? = null
    private var ggTTSLocalLangIds: List<Int>? = null
    private var msMTLocalLangIds: List<Int>? = null
    private var ydASRLocalLangIds: List<Int>? = null
    private var thSTTLocalLangIds: List<Int>? = null

    /**
     * Returns true only when all of these hold: the source folder exists, the target folder exists
     * or can be created, the move reports state 0, the moved copy is at least as large as the
     * source was, and setProperty reports state 0. After the move is attempted, every failure
     * deletes the destination entry so no partial model is left. For example, source
     * ".../cache/en" is moved to "<localpath>/en".
     */
    private fun pushToLocal(shellPath: String, localpath: String, localInfo: FileInfo): Boolean {
        var status = false
        // The listing is taken before the target may be created; it is used only to find an old
        // entry with the source folder's name.
        val fileList = ShellUtil.getFileList(localpath)
        val localDirectory = File(shellPath)
        if (localDirectory.exists()) {
            status = ShellUtil.isExist(localpath)
            if (!status) status = ShellUtil.mkdirs(localpath)
            if (status) {
                // Reset so that status now reports only the outcome of the move.
                status = false
                val fileName = localDirectory.name
                if (fileList != null && !fileList.isEmpty()) {
                    // An old entry with the same name is removed so the move replaces it rather
                    // than nesting into it.
                    val exist = isExist(fileList, fileName)
                    if (exist) {
                        Logger.i("exist file $fileName")
                        ShellUtil.delete("$localpath/$fileName")
                    }
                }
                // Measured before the move, while the source is still in place, so it can be
                // compared with the destination afterwards.
                val localSize = ShellUtil.getProbablySize(shellPath)
                val copy = ShellUtil.mvDirectory(shellPath, "$localpath/$fileName")
                when (copy.state) {
                    0 -> {
                        val size = ShellUtil.getProbablySize("$localpath/$fileName")
                        // a smaller target means the move was incomplete
                        if (size >= localSize) {
                            // Properties are applied to the whole engine folder, not only to the
                            // moved entry.
                            val propertyReply = ShellUtil.setProperty(localpath, localInfo)
                            if (propertyReply == null || propertyReply.state != 0) {
                                Logger.i("set property failure, $localpath")
                                ShellUtil.delete("$localpath/$fileName")
                            } else {
                                Logger.i("copy $shellPath success")
                                status = true
                            }
                        } else {
                            ShellUtil.delete("$localpath/$fileName")
                            Logger.w("file is invalid, src path : $shellPath, dst path : $localpath/$fileName")
                        }
                    }
                    else -> {
                        Logger.i("copy $shellPath failure")
                        ShellUtil.delete("$localpath/$fileName")
                    }
                }
            } else {
                Logger.w("create folder failure")
                status = false
            }
        } else {
            Logger.w("local cache is null")
        }
        return status
    }

    /**
     * Copies each top-level entry of srcPath into the engine's app data directory and applies the
     * engine package's properties to each copy. It returns true whenever the source listing is
     * non-empty, whatever copyDirectory or setProperty report. A null or empty listing, or a
     * missing reference FileInfo, gives false.
     */
    fun pushPrefsToLocalGGASR(srcPath: String): Boolean {
        var status = false
        val localInfo = ShellUtil.getFileInfo(LConstant.DATA_PATH, LConstant.GG_ASR_ID)
        if (localInfo != null) {
            val targetPath = "/data/data/com.google.android.googlequicksearchbox"
            val prefsFiles = ShellUtil.getFileList(srcPath)
            if (prefsFiles != null && !prefsFiles.isEmpty()) {
                prefsFiles.forEach {
                    val sourcePath = srcPath + "/" + it.path
                    val destination = targetPath + "/" + it.path
                    ShellUtil.copyDirectory(sourcePath, destination)
                    ShellUtil.setProperty(destination, localInfo)
                }
                status = true
            }
        } else {
            Logger.w("asr local is null")
        }
        return status
    }

    /**
     * Creates the destination folder if it is missing. A readme.txt entry is made with mkdirs, so
     * it is a directory, and serves as the reference whose properties are applied. On success the
     * YD ASR cache is rescanned.
     */
    fun pushToLocalYDASR(srcPath: String): Boolean {
        var status = false
        val localDirectory = File(LConstant.YD_ASR_DEST_PATH)
        if (!localDirectory.exists()) localDirectory.mkdirs()
        if (localDirectory.exists()) {
            val fileIF = File(localDirectory.absolutePath, "readme.txt")
            try {
                if (!fileIF.exists()) fileIF.mkdirs()
            } catch (e1: IOException) {
                e1.printStackTrace()
            }
            // ownership of this entry is copied onto the pushed files
            val localInfo = ShellUtil.getFileInfo(localDirectory.absolutePath, "readme.txt")
            if (localInfo != null) {
                status = pushToLocal(srcPath, LConstant.YD_ASR_DEST_PATH, localInfo)
            } else {
                Logger.w("th asr local is null")
            }
            if (status) this.getLocalYDASRLangId(true)
        } else {
            Logger.w("yd dst direct is null")
        }
        return status
    }

    /**
     * The engine's process is killed before its model folder is replaced. Properties come from the
     * engine package's entry under DATA_PATH.
     */
    fun pushToLocalGGASR(srcPath: String): Boolean {
        var status = false
        val localInfo = ShellUtil.getFileInfo(LConstant.DATA_PATH, LConstant.GG_ASR_ID)
        if (localInfo != null) {
            killGGASR()
            status = pushToLocal(srcPath, LConstant.GG_ASR_DEST_PATH, localInfo)
        } else {
            Logger.w("asr local is null")
        }
        if (status) this.getLocalGGASRLangId(true)
        return status
    }

    /**
     * Unlike the YD push, this does not create the destination folder; if it is missing the method
     * logs and returns false.
     */
    fun pushToLocalTHASR(srcPath: String): Boolean {
        var status = false
        val localDirectory = File(LConstant.localTHSTTPath)
        if (localDirectory.exists()) {
            val fileIF = File(localDirectory.absolutePath, "readme.txt")
            try {
                if (!fileIF.exists()) fileIF.mkdirs()
            } catch (e1: IOException) {
                e1.printStackTrace()
            }
            val localInfo = ShellUtil.getFileInfo(localDirectory.absolutePath, "readme.txt")
            if (localInfo != null) {
                status = pushToLocal(srcPath, LConstant.localTHSTTPath, localInfo)
            } else {
                Logger.w("th asr local is null")
            }
            if (status) this.getLocalTHSTTLangId(true)
        } else {
            Logger.w("th dst direct is null")
        }

        return status
    }

    /**
     * Reference properties come from the translation package's entry under EXDATA_PATH rather than
     * DATA_PATH.
     */
    fun pushToLocalMSMT(srcPath: String): Boolean {
        var status = false
        val localInfo = ShellUtil.getFileInfo(LConstant.EXDATA_PATH, LConstant.MS_MT_ID)
        if (localInfo != null) {
            status = pushToLocal(srcPath, LConstant.MS_MT_DEST_PATH, localInfo)
        } else {
            Logger.w("mt local is null")
        }
        if (status) this.getLocalMSMTLangId(true)
        return status
    }

    /**
     * On success the TTS list is rebuilt, and it always starts with id 3.
     */
    fun pushToLocalGGTTS(srcPath: String): Boolean {
        var status = false
        val localInfo = ShellUtil.getFileInfo(LConstant.DATA_PATH, LConstant.GG_TTS_ID)
        if (localInfo != null) {
            status = pushToLocal(srcPath, LConstant.GG_TTS_DEST_PATH, localInfo)
        } else {
            Logger.w("tts local is null")
        }
        if (status) this.getLocalGGTTSLangId(true)
        return status
    }

    /**
     * The four deleters' results are ignored, so this always returns true. The cached id lists are
     * not refreshed here, so callers must pass refresh=true to see the removal.
     */
    fun deletePacket(langId: Int): Boolean {
        Logger.i("delete packet : $langId")
        deleteASRPacket(langId)
        deleteTTSPacket(langId)
        deleteMTPacket(langId)
        deleteYDASRPacket(langId)
        return true
    }

    /**
     * The "*" suffix removes every entry whose name starts with the language's YD name.
     */
    private fun deleteYDASRPacket(id: Int): Boolean {
        val item = LConstant.getYDASRLangName(id)
        val delete = deleteModel(LConstant.YD_ASR_DEST_PATH, item, "*")
        if (delete.state != 0) {
            return false
        }
        return true
    }

    private fun deleteTHPacket(id: Int): Boolean {
        val item = LConstant.getTHASRLangName(id)
        val delete = deleteModel(LConstant.localTHSTTPath, item, "*")
        if (delete.state != 0) {
            return false
        }
        return true
    }

    /**
     * The "*" suffix removes every entry whose name starts with the language's MS MT name.
     */
    private fun deleteMTPacket(id: Int): Boolean {
        val item = LConstant.getMSMTLangName(id)
        val delete = deleteModel(LConstant.MS_MT_DEST_PATH, item, "*")
        if (delete.state != 0) {
            return false
        }
        return true
    }

    /**
     * No suffix is used here, so only the exact entry name is removed.
     */
    private fun deleteTTSPacket(id: Int): Boolean {
        Logger.i("delete tts packet : $id")
        val item = LConstant.getGGTTSLangName(id)
        val delete = deleteModel(LConstant.GG_TTS_DEST_PATH, item)
        if (delete.state != 0) {
            return false
        }
        return true
    }

    /**
     * Removes the language from both the GG and TH ASR folders. This returns false only when both
     * deletions report a nonzero state, and an empty name counts as state 0.
     */
    private fun deleteASRPacket(id: Int): Boolean {
        val ggItem = LConstant.getGGASRLangName(id)
        val delete = deleteModel(LConstant.GG_ASR_DEST_PATH, ggItem)
        val thItem = LConstant.getTHASRLangName(id)
        val thDelete = deleteModel(LConstant.localTHSTTPath, thItem)
        if (delete.state != 0 && thDelete.state != 0) {
            return false
        }
        return true
    }

    /**
     * Deletes the engine folder's entry [item] ([suffix] "*" takes every entry starting with it).
     * An empty item means the engine has no model for the language: nothing is deleted, where the
     * bare folder path would otherwise go.
     */
    private fun deleteModel(folder: String, item: String, suffix: String = ""): ExecuteReply {
        return if (item.isEmpty()) ExecuteReply(0) else ShellUtil.delete(folder + "/" + item + suffix)
    }

    /**
     * Cuts at the last slash: "/a/b/c" gives "/a/b", "/x" gives "", and "file" is returned
     * unchanged.
     */
    fun getParent(path: String): String {
        val index = path.lastIndexOf("/")
        return if (index >= 0) path.substring(0, index) else path
    }

    /**
     * return@forEach only skips to the next element, so the whole list is scanned. The result is
     * true if any entry's path equals name.
     */
    private fun isExist(fileList: List<FileInfo>, name: String): Boolean {
        var status = false
        fileList.forEach {
            if (name == it.path) {
                status = true
                return@forEach
            }
        }
        return status
    }

    /**
     * An entry matches only when both its path and its size are equal.
     */
    private fun isExist(fileList: List<FileInfo>, fileInfo: FileInfo): Boolean {
        var status = false
        fileList.forEach {
            if (fileInfo.path == it.path && fileInfo.size.equals(it.size)) {
                status = true
                return@forEach
            }
        }
        return status
    }

    /**
     * Maps an engine type and provider number to that engine's download cache path. Any pair not
     * listed gives null.
     */
    fun getCachePathBy(type: Int, provider: Int): String? {
        var path: String? = null
        when (type) {
            ENGINE_TYPE_ASR -> {
                when (provider) {
                    21 -> path = LConstant.GG_ASR_CACHE_PATH
                    25 -> path = LConstant.YD_ASR_CACHE_PATH
                    29 -> path = LConstant.TH_ASR_CACHE_PATH
                }
            }
            ENGINE_TYPE_TTS -> {
                when (provider) {
                    21 -> path = LConstant.GG_TTS_CACHE_PATH
                }
            }
            ENGINE_TYPE_MT -> {
                when (provider) {
                    22 -> path = LConstant.MS_MT_CACHE_PATH
                }
            }
        }
        return path
    }

    /**
     * Finds the version name of the engine's installed package by scanning every installed
     * package. It returns "V1.0.0" when no package is mapped for the pair or the package is not
     * installed. A package without a versionName yields null.
     */
    fun getAPPVersion(context: Context, type: Int, provider: Int): String? {
        val name = getPackageName(type, provider)
        if (!TextUtils.isEmpty(name)) {
            val packageManager = context.getPackageManager()
            val packageInfoList: List<PackageInfo>? = packageManager.getInstalledPackages(0)
            if (packageInfoList != null && !packageInfoList.isEmpty()) {
                for (info in packageInfoList) {
                    if (info.packageName == name) {
                        return info.versionName
                    }
                }
            }
        }
        return "V1.0.0"
    }

    /**
     * Covers fewer pairs than getCachePathBy: ASR provider 25 and 29 have no package, so
     * getAPPVersion falls back to its default for them.
     */
    private fun getPackageName(type: Int, providerId: Int): String? {
        var name: String? = null
        when (type) {
            ENGINE_TYPE_ASR -> {
                when (providerId) {
                    21 -> name = LConstant.GG_ASR_ID
                }
            }
            ENGINE_TYPE_TTS -> {
                when (providerId) {
                    21 -> name = LConstant.GG_TTS_ID
                }
            }
            ENGINE_TYPE_MT -> {
                when (providerId) {
                    22 -> name = LConstant.MS_MT_ID
                }
            }
        }
        return name
    }

    /**
     * Routes to the per-engine scanner using the same type and provider table as getCachePathBy.
     * An unlisted pair gives null.
     */
    fun getLocalLangIds(type: Int, provider: Int, refresh: Boolean): List<Int>? {
        var list: List<Int>? = null
        when (type) {
            ENGINE_TYPE_ASR -> {
                when (provider) {
                    21 -> list = getLocalGGASRLangId(refresh)
                    25 -> list = getLocalYDASRLangId(refresh)
                    29 -> list = getLocalTHSTTLangId(refresh)
                }
            }
            ENGINE_TYPE_TTS -> {
                when (provider) {
                    21 -> list = getLocalGGTTSLangId(refresh)
                }
            }
            ENGINE_TYPE_MT -> {
                when (provider) {
                    22 -> list = getLocalMSMTLangId(refresh)
                }
            }
        }
        return list
    }

    fun getLocalGGASRLangId(): List<Int>? {
        return getLocalGGASRLangId(false)
    }

    /**
     * The cache is reused whenever it is non-null, including an empty list cached when entries
     * existed but none mapped to an id. A language folder counts only if its listing has more than
     * two entries. Ids from getLangIdFromGGASR that equal -1 are skipped.
     */
    fun getLocalGGASRLangId(refresh: Boolean): List<Int>? {
        if (refresh || ggASRLocalLangIds == null) {
            var list: MutableList<Int>? = null
            val reply = ShellUtil.getFileList(LConstant.GG_ASR_DEST_PATH)
            if (reply != null && !reply.isEmpty()) {
                list = ArrayList()
                for (packageInfo in reply) {
                    val parent = packageInfo.path
                    if (!TextUtils.isEmpty(parent)) {
                        val path: List<FileInfo>? = ShellUtil.getFileList(LConstant.GG_ASR_DEST_PATH + "/" + parent)
                        if (path != null && path.size > 2) {
                            val langId = LConstant.getLangIdFromGGASR(parent!!)
                            if (langId != -1) {
                                list.add(langId)
                            }
                        }
                    }
                }
            }
            ggASRLocalLangIds = list
        }
        return ggASRLocalLangIds
    }

    fun getLocalYDASRLangId(): List<Int>? {
        return getLocalYDASRLangId(false)
    }

    fun getLocalYDASRLangId(refresh: Boolean): List<Int>? {
        // isNullOrEmpty makes this rescan every time the last scan found no ids, not just before
        // the first scan.
        if (refresh || ydASRLocalLangIds.isNullOrEmpty()) {
            var list: MutableList<Int>? = null
            val reply = ShellUtil.getFileList(LConstant.YD_ASR_DEST_PATH)
            if (reply != null && !reply.isEmpty()) {
                list = ArrayList()
                for (packageInfo in reply) {
                    val parent = packageInfo.path
                    // Every non-empty top-level name is mapped directly; the folder's contents are
                    // not checked.
                    if (parent != null && parent.length > 0) {
                        val langId = LConstant.getLangIdFromYDASR(parent)
                        if (langId != -1) {
                            list.add(langId)
                        }
                    }
                }
            }
            ydASRLocalLangIds = list
        }
        return ydASRLocalLangIds
    }

    fun getLocalTHSTTLangId(): List<Int>? {
        return getLocalTHSTTLangId(false)
    }

    fun getLocalTHSTTLangId(refresh: Boolean): List<Int>? {
        // As with YD, an empty cache triggers a rescan on each call.
        if (refresh || thSTTLocalLangIds.isNullOrEmpty()) {
            var list: MutableList<Int>? = null
            val reply = ShellUtil.getFileList(LConstant.localTHSTTPath)
            if (reply != null && !reply.isEmpty()) {
                list = ArrayList()
                for (packageInfo in reply) {
                    val parent = packageInfo.path
                    if (!TextUtils.isEmpty(parent)) {
                        val langId = LConstant.getLangIdFromTHASR(parent!!)
                        if (langId != -1) {
                            list.add(langId)
                        }
                    }
                }
            }
            thSTTLocalLangIds = list
        }
        return thSTTLocalLangIds
    }

    fun getLocalGGTTSLangId(): List<Int>? {
        return getLocalGGTTSLangId(false)
    }

    fun getLocalGGTTSLangId(refresh: Boolean): List<Int>? {
        if (refresh || ggTTSLocalLangIds == null) {
            // Id 3 is always present, so this list is never null or empty once built, even with no
            // folder. A folder that maps to 3 adds a duplicate.
            val list = ArrayList<Int>()
            list.add(3)
            val reply = ShellUtil.getFileList(LConstant.GG_TTS_DEST_PATH)
            if (reply != null && !reply.isEmpty()) {
                for (packageInfo in reply) {
                    val parent = packageInfo.path
                    if (!TextUtils.isEmpty(parent)) {
                        val path: List<FileInfo>? = ShellUtil.getFileList(LConstant.GG_TTS_DEST_PATH + "/" + parent)
                        // A language folder counts when its listing has at least one entry.
                        if (path != null && path.size > 0) {
                            val langId = LConstant.getLangIdFromGGTTS(parent!!)
                            if (langId != -1) {
                                list.add(langId)
                            }
                        }
                    }
                }
            }
            ggTTSLocalLangIds = list
        }
        return ggTTSLocalLangIds
    }

    fun getLocalMSMTLangId(): List<Int>? {
        return getLocalMSMTLangId(false)
    }

    fun getLocalMSMTLangId(refresh: Boolean): List<Int>? {
        if (refresh || msMTLocalLangIds == null) {
            // Six ids are preset ahead of the scanned ones, so they are reported as local whether
            // or not files exist.
            val list = ArrayList<Int>()
            list.add(3)
            list.add(6)
            list.add(4)
            list.add(5)
            list.add(7)
            list.add(8)
            val reply = ShellUtil.getFileList(LConstant.MS_MT_DEST_PATH)
            if (reply != null && !reply.isEmpty()) {
                for (packageInfo in reply) {
                    val parent = packageInfo.path
                    if (!TextUtils.isEmpty(parent)) {
                        val langId = LConstant.getLangIdFromMSMT(parent!!)
                        if (langId != -1) {
                            list.add(langId)
                        }
                    }
                }
            }
            msMTLocalLangIds = list
        }
        return msMTLocalLangIds
    }

    fun hasLocalPacket(id: Int, type: Int, provider: Int): Boolean {
        return hasLocalPacket(id, type, provider, false)
    }

    /**
     * Does a linear search of the engine's id list. A null or empty list is logged and gives
     * false, as does an unknown type or provider pair.
     */
    fun hasLocalPacket(id: Int, type: Int, provider: Int, refresh: Boolean): Boolean {
        var status = false
        val list = getLocalLangIds(type, provider, refresh)
        if (list != null && !list.isEmpty()) {
            for (item in list) {
                if (item == id) {
                    status = true
                    break
                }
            }
        } else {
            Logger.i("list is null")
        }
        return status
    }

    /**
     * Clears the engine package's app data through ShellUtil and returns its result.
     */
    fun cleanGGASRData(): Boolean {
        return ShellUtil.cleanAppData(LConstant.GG_ASR_ID)
    }

    /**
     * Stops the engine package by id; pushToLocalGGASR calls this before moving files in.
     */
    fun killGGASR() {
        Command.kill(LConstant.GG_ASR_ID)
    }

    fun killMSMT() {
        Command.kill(LConstant.MS_MT_ID)
    }

}
