/*
 * Packs a file or directory tree into a zip archive, and extracts an archive into a directory. The
 * public zip call prepares the destination file and stream, then a recursive helper writes one
 * entry per directory and per file. The public unzip call extracts every entry through a helper,
 * then reopens the archive to report the path of its first entry. Entry names are re-decoded from
 * ISO-8859-1 bytes as GB2312 before they become paths, and each extracted path is checked by
 * ensureInside against the destination directory.
 */
package com.fenrorex.ai.local.util

import com.fenrorex.logger.Logger
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.zip.CRC32
import java.util.zip.CheckedOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

object ZipUtil {

    /**
     * 压缩
     */
    fun zip(srcPath: String, dstPath: String): Boolean {
        var state = false
        val srcFile = File(srcPath)
        if (!srcFile.exists()) {
            Logger.w("zip source is not exist")
            return state
        }
        var zipOut: ZipOutputStream? = null
        try {
            val file = File(dstPath)
            if (!file.parentFile.exists()) {
                file.parentFile.mkdirs()
            }
            if (!file.exists()) {
                file.createNewFile()
            }
            zipOut = ZipOutputStream(CheckedOutputStream(FileOutputStream(file), CRC32()))
            // The root entry name is the archive file name cut at its first dot, so dstPath
            // "/out/model.v1.zip" gives "model". A directory source then yields "model/" and
            // entries such as "model/a.bin", while a single file is stored as just "model".
            zip(zipOut, file.name.split(".")[0], srcFile)
            state = true
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // Closing writes out the rest of the archive, so it runs even after a failure; an
            // error from close is only printed and leaves state unchanged.
            try {
                if (zipOut != null) {
                    zipOut.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return state
    }

    /**
     * 压缩文件
     */
    private fun zip(zipOut: ZipOutputStream, fileName: String, fileSrc: File) {
        // Recurses depth first: each directory gets an entry ending in "/" before its children,
        // whose names are built from the parent's entry name rather than from the disk path.
        if (fileSrc.isDirectory()) {
            val fileList = fileSrc.listFiles()
            val tmpName = fileName + "/"
            zipOut.putNextEntry(ZipEntry(tmpName))
            if (fileList != null && fileList.size != 0) {
                for (i in fileList.indices) {
                    zip(zipOut, tmpName + fileList[i].name, fileList[i])
                }
            }
        } else {
            zipOut.putNextEntry(ZipEntry(fileName))
            var `in`: InputStream? = null
            try {
                `in` = FileInputStream(fileSrc)
                val buffer = ByteArray(4 * 1024)
                var b = `in`.read(buffer)
                while (b > 0) {
                    zipOut.write(buffer, 0, b)
                    b = `in`.read(buffer)
                }
            } finally {
                if (`in` != null) {
                    `in`.close()
                }
            }
            zipOut.flush()
        }
    }

    /**
     * 解压
     * @return 解压后的路径
     */
    fun unzip(srcPath: String, dstPath: String): String? {
        var srcPath = srcPath
        var tmpPath: String? = null
        val file = File(srcPath)
        if (file.exists()) {
            try {
                // Extraction comes first; any IOException from it, including a rejected entry
                // path, skips the rest and the method returns null.
                unzip(file, dstPath)
                srcPath = dstPath + "/"
                val zipFile = ZipFile(file)
                val entries = zipFile.entries()
                val zipEntryOne = zipFile.use { entries.nextElement() }
                srcPath = srcPath + zipEntryOne.name
                // The result is dstPath + "/" + first entry name, re-decoded like extracted paths;
                // for an archive made by zip above this is the root directory entry, e.g.
                // "/out/model/".
                tmpPath = String(srcPath.toByteArray(Charset.forName("8859_1")), Charset.forName("GB2312"))
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        return tmpPath
    }

    /**
     * 解压文件重，防止文件夹中文乱码
     */
    private fun unzip(file: File, dstPath: String) {
        val zipFile = ZipFile(file)
        val zList = zipFile.entries()
        try {
            while (zList.hasMoreElements()) {
                val ze = zList.nextElement()
                if (ze.isDirectory) {
                    var path = dstPath + "/" + ze.name
                    path = String(path.toByteArray(Charset.forName("8859_1")), Charset.forName("GB2312"))
                    val tmpFile = File(path)
                    // Checked before mkdirs, so an entry such as "../x/" throws before any
                    // directory outside dstPath is made.
                    ensureInside(dstPath, tmpFile)
                    tmpFile.mkdirs()
                    continue
                }

                var os: OutputStream? = null
                var `is`: InputStream? = null
                try {
                    val tmpFile = getRealFile(dstPath, ze.name)
                    os = BufferedOutputStream(FileOutputStream(tmpFile))
                    `is` = BufferedInputStream(zipFile.getInputStream(ze))
                    val buf1 = ByteArray(4 * 1024)
                    var readLen = `is`.read(buf1)
                    while (readLen > 0) {
                        os.write(buf1, 0, readLen)
                        readLen = `is`.read(buf1)
                    }
                    os.flush()
                } finally {

                    try {
                        `is`?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    try {
                        os?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
            }
        } finally {
            zipFile.close()
        }
    }

    /**
     * Builds the output path one "/"-separated segment at a time, re-decoding each segment, so
     * entry "a/b.txt" under "/out" becomes File(File(File("/out"), "a"), "b.txt"). Parent
     * directories are created only after the check passes.
     */
    private fun getRealFile(basePath: String, file: String): File {
        val f = file.split("/")
        var ret = File(basePath)
        var substr: String? = null
        if (f.size >= 1) {
            for (element in f) {
                substr = element
                try {
                    substr = String(substr.toByteArray(Charset.forName("8859_1")), Charset.forName("GB2312"))
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                ret = File(ret, substr)
            }
            ensureInside(basePath, ret)
            if (!ret.parentFile.exists())
                ret.parentFile.mkdirs()
        }
        return ret
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links: with base "/out",
     * "/out/../etc/x" becomes "/etc/x" and throws. The trailing separator on prefix keeps a
     * sibling such as "/outside" from counting as inside "/out".
     */
    private fun ensureInside(basePath: String, target: File) {
        val base = File(basePath + "/").canonicalPath
        val prefix = if (base.endsWith(File.separator)) base else base + File.separator
        val path = target.canonicalPath
        if (path != base && !path.startsWith(prefix)) {
            throw IOException("zip entry is outside of the target directory: " + target.path)
        }
    }

}
