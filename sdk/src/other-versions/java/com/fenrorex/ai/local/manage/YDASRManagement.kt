/*
 * Manages on-disk speech model packages under LConstant.YD_ASR_DEST_PATH for four languages.
 * pushToModel ensures that directory exists and passes the source path and the FileInfo of a
 * readme.txt created there to pushToLocal. It calls getLangIds(true) after a successful push.
 * getModels scans the directory, keeps folders whose names map through getLangId and that hold
 * enough entries, and returns their ids.
 */
package com.fenrorex.ai.local.manage

import com.fenrorex.ai.local.LConstant
import com.fenrorex.ai.local.shell.FileInfo
import com.fenrorex.ai.local.shell.ShellUtil
import com.fenrorex.logger.Logger

import java.io.File
import java.io.IOException

class YDASRManagement : BaseManagement() {

    init {
        getLangIds()
    }

    override fun getModels()= getSpeechModels()

    override fun pushToModel(path: String): Boolean {
        var r = false
        var dstFile: File? = File(getModelPath())
        try {
            // A file occupying the model path is removed so mkdirs can create the directory; an
            // IOException leaves r false.
            if (dstFile?.isDirectory != true)dstFile?.delete()
            if(dstFile?.exists() != true)dstFile?.mkdirs()

            if (dstFile?.exists() == true) {
                val dst = getLocalInfo()
                if (dst != null) r = pushToLocal(path, getModelPath(), dst)
                else Logger.w("yd asr local is null")
                if (r) getLangIds(true)
            }else{
                Logger.w("yd dst direct is null")
            }
        }catch (e: IOException){
            e.printStackTrace()
        }

        return r
    }

    /**
     * Same table as getName in reverse: cn 0, en 3, jp 18, ko 19. Any other name gives -1 and is
     * skipped by getSpeechModels.
     */
    override fun getLangId(name: String): Int = 0.let {
        when(name){
            "cn"-> 0
            "en"-> 3
            "jp"-> 18
            "ko"-> 19
            else-> -1
        }
    }

    override fun getName(langId: Int): String{
        return when(langId){
            0-> "cn"
            3-> "en"
            18-> "jp"
            19-> "ko"
            else-> ""
        }
    }

    override fun getCachePath(): String {
        return LConstant.YD_ASR_CACHE_PATH
    }

    override fun getModelPath(): String {
        return LConstant.YD_ASR_DEST_PATH
    }

    private fun getLocalInfo(): FileInfo? {
        val path = getModelPath()
        val fileName = "readme.txt"
        try{
            // readme.txt is created when missing so ShellUtil.getFileInfo can describe it;
            // creation errors are printed and the lookup proceeds.
            val file = File(path,fileName)
            if(!file.exists()) file.createNewFile()
        }catch (e: IOException){
            e.printStackTrace()
        }
        return ShellUtil.getFileInfo(path, fileName)
    }

    private fun getSpeechModels(): List<Int>?{
        val path = getModelPath()
        val info = ShellUtil.getFileList(path)
        // A null or empty listing returns null; otherwise the list may still be empty if no folder
        // qualifies.
        if(info?.isNotEmpty() == true){
            val result = ArrayList<Int>()
            for(bean in info){
                val filename = bean.path
                if(filename.isNullOrEmpty() || filename == getREADME()) continue
                // The language folder itself is checked. For example, ko with 7 entries adds id
                // 19, while 6 entries only logs a warning.
                if(isPackageCompleted("$path/$filename")){
                    val langId = getLangId(filename!!)
                    if(langId != -1) result.add(langId)
                }else Logger.w("local model $filename, no completed")
            }
            return result
        }
        return null
    }

    override fun getPackageName(): String? {
        return null
    }

    private fun isPackageCompleted(path: String): Boolean{
        var isCompleted = false
        val file = File(path)
        if(file.exists() && file.isDirectory){
            val fileList = file.list()
            // A null result from list counts as zero entries, so such a folder is never complete.
            isCompleted = (fileList?.size ?: 0) >= 7
        }
        return isCompleted
    }
}
