/*
 * Manages on-disk speech model packages kept in a hidden .models directory at the external storage
 * root, for three languages. pushToModel makes sure that directory exists and hands the source
 * path to pushToLocal along with the FileInfo of a readme.txt it creates there. On success it
 * refreshes the language ids. getModels lists the directory and turns each complete package folder
 * into a language id, using the name table shared by getLangId and getName.
 */
package com.fenrorex.ai.local.manage

import android.os.Environment

import com.fenrorex.ai.local.LConstant
import com.fenrorex.ai.local.shell.FileInfo
import com.fenrorex.ai.local.shell.ShellUtil
import com.fenrorex.logger.Logger

import java.io.File
import java.io.IOException

class THASRManagement : BaseManagement() {

    init {
        getLangIds()
    }

    override fun getModels()= getTHModels()

    override fun pushToModel(path: String): Boolean {
        var r = false
        var dstFile: File? = File(getModelPath())
        try {
            // A non-directory at the model path is deleted so mkdirs can create the directory in
            // its place; any IOException leaves the result false.
            if (dstFile?.isDirectory != true)dstFile?.delete()
            if(dstFile?.exists() != true)dstFile?.mkdirs()

                if (dstFile?.exists() == true) {
                    val dst = getLocalInfo()
                    if (dst != null) r = pushToLocal(path, getModelPath(), dst)
                    else Logger.w("yd asr local is null")
                    if (r)
                        getLangIds()
                }else{
                Logger.w("yd dst direct is null")
            }
        }catch (e: IOException){
            e.printStackTrace()
        }

        return r
    }

    /**
     * Names and ids map both ways: cn 0, en 3, jp 18. An unknown name gives -1, which getTHModels
     * filters out.
     */
    override fun getLangId(name: String): Int = 0.let {
        when(name){
            "cn"-> 0
            "en"-> 3
            "jp"-> 18
            else-> -1
        }
    }

    override fun getName(langId: Int): String{
        return when(langId){
            0-> "cn"
            3-> "en"
            18-> "jp"
            else-> ""
        }
    }

    override fun getCachePath(): String {
        return LConstant.TH_ASR_CACHE_PATH
    }

    override fun getModelPath(): String {
        return "${Environment.getExternalStorageDirectory().absolutePath}/.models"
    }

    private fun getLocalInfo(): FileInfo? {
        val path = getModelPath()
        val fileName = "readme.txt"
        try{
            // Creates readme.txt if it is absent so ShellUtil has a file to report on; a failure
            // is only printed and the lookup still runs.
            val file = File(path,fileName)
            if(!file.exists()) file.createNewFile()
        }catch (e: IOException){
            e.printStackTrace()
        }
        return ShellUtil.getFileInfo(path, fileName)
    }

    private fun getTHModels(): List<Int>?{
        val path = getModelPath()
        val info = ShellUtil.getFileList(path)
        // Returns null when the listing is null or empty, but an empty list when entries exist and
        // none qualify.
        if(info?.isNotEmpty() == true){
            val result = ArrayList<Int>()
            for(bean in info){
                val filename = bean.path
                if(filename.isNullOrEmpty() || filename == getREADME()) continue
                // Completeness is checked on the v1.0 subfolder; for example, .models/en/v1.0
                // holding 8 entries adds id 3.
                if(isPackageCompleted("$path/$filename/v1.0")){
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
            Logger.i("package $path count : ${fileList?.size}")
            // Counts entries in the folder, treating a null listing as zero; seven or more entries
            // mark the package complete.
            isCompleted = (fileList?.size ?: 0) >= 7
        }else{
            Logger.i("path no exist : $path")
        }
        return isCompleted
    }
}
