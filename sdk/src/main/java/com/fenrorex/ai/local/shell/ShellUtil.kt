/*
 * Wraps the shell commands in Command so callers get replies, success flags, sizes or file
 * listings instead of raw command output. Most methods pass straight through to Command, and the
 * boolean ones count a reply state of 0 as success. getProbablySize turns the first field of du
 * output into a kilobyte count. getFileInfo searches an ls listing for one entry. setProperty runs
 * chmod, then chown, then chgrp, and stops at the first step that fails or lacks input.
 */
package com.fenrorex.ai.local.shell

import android.os.Build
import android.text.TextUtils
import com.fenrorex.logger.Logger

object ShellUtil {

    fun copyDirectory(srcPath: String, destPath: String): ExecuteReply {
        return Command.cp(srcPath, destPath)
    }

    fun mvDirectory(srcPath: String, destPath: String): ExecuteReply {
        return Command.mv(srcPath, destPath)
    }

    fun getFileList(path: String): List<FileInfo>? {
        return Command.ls(path)
    }

    fun delete(path: String): ExecuteReply {
        Logger.d("shell util delete : $path")
        return Command.rm(path)
    }

    /**
     * Runs the same move as mvDirectory but reduces the reply to true only when its state is 0.
     */
    fun moveDirectory(srcPath: String, destPath: String): Boolean {
        val execute = Command.mv(srcPath, destPath)
        return execute.state == 0
    }

    /**
     * Returns -1 when du fails, when its reply is empty, or when the number can't be parsed.
     */
    fun getProbablySize(path: String): Int {
        val execute = Command.du(path)
        return when (execute.state) {
            0 -> {
                var size = -1
                if (!TextUtils.isEmpty(execute.reply)) {
                    // du prints the size first and the path after it, so only the first
                    // whitespace-separated field is used.
                    val tmps = execute.reply!!.split("\\s+".toRegex())
                    if (tmps.isNotEmpty()) {
                        val temp = tmps[0]
                        // Drops the last character as the unit suffix, e.g. "12.5M" leaves "12.5"; a
                        // size with no unit letter, such as "0", is kept whole.
                        val s = if (temp.last().isDigit()) temp else temp.substring(0, temp.length - 1)
                        // size is reported in kilobytes
                        val more =
                                if (temp.endsWith("k", true))
                                    // Worked values: "12.5M" gives 12.5 * 1024 = 12800, "3G" gives
                                    // 3 * 1048576 = 3145728, and "40K" gives 40. Any other
                                    // trailing letter still has its last character dropped, but it
                                    // falls back to a multiplier of 1.
                                    1
                                else if (temp.endsWith("m", true))
                                    1024
                                else if (temp.endsWith("g", true))
                                    1024 * 1024
                                else
                                    1
                        // If parsing fails, size keeps its starting value of -1.
                        try {
                            size = ((s.toFloat()) * more).toInt()
                        } catch (e: NumberFormatException) {
                            e.printStackTrace()
                        }
                    }
                }
                // This return leaves the function directly from inside the when branch.
                return size
            }
            else -> {
                -1
            }
        }
    }

    /**
     * Compares name with each entry's path field exactly, not with a bare file name. It returns
     * the first match, or null when the listing is null, empty or has no match.
     */
    fun getFileInfo(path: String, name: String): FileInfo? {
        var fileInfo: FileInfo? = null
        val list = getFileList(path)
        if (list != null && list.isNotEmpty()) for (info in list)
            if (name == info.path) {
                fileInfo = info
                break
            }
        return fileInfo
    }

    fun isExist(path: String): Boolean {
        return Command.exist(path)
    }

    fun mkdirs(path: String): Boolean {
        val execute = Command.mkdir(path)
        return execute.state == 0
    }

    /**
     * Needs all three permission strings to be non-empty. If any is empty, it logs which one and
     * returns null without running a command. Otherwise it returns the reply of the last command
     * it ran, so a failing step's reply is what the caller sees.
     */
    fun setProperty(path: String, fileInfo: FileInfo): ExecuteReply? {
        var execute: ExecuteReply? = null
        if (!TextUtils.isEmpty(fileInfo.permission?.user)) {
            if (!TextUtils.isEmpty(fileInfo.permission?.group)) {
                if (!TextUtils.isEmpty(fileInfo.permission?.other)) {
                    val permission = StringBuilder()
                    // Above API 20, it builds a symbolic mode with the dashes stripped. For
                    // example, user "rw-", group "r--" and other "---" become "u=rw,g=r,o=". On
                    // older versions, chmod is called without a mode.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
                        execute = Command.chmod(
                                path,
                                permission.append("u=")
                                        .append(fileInfo.permission!!.user!!.replace("-", ""))
                                        .append(",")
                                        .append("g=")
                                        .append(fileInfo.permission!!.group!!.replace("-", ""))
                                        .append(",")
                                        .append("o=")
                                        .append(fileInfo.permission!!.other!!.replace("-", ""))
                                        .toString()
                        )
                    else
                        execute = Command.chmod(path)
                    // Each later step runs only if the step before it returned state 0.
                    if (execute.state == 0) {
                        // When fileInfo.user is empty, the chmod reply, with state 0, is returned
                        // even though no chown ran.
                        if (!TextUtils.isEmpty(fileInfo.user)) {
                            execute = Command.chown(fileInfo.user!!, path)
                            if (execute.state == 0) {
                                // chgrp is only attempted above API 20; on older versions, the
                                // chain ends after a successful chown.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                                    if (!TextUtils.isEmpty(fileInfo.group)) {
                                        execute = Command.chgrp(fileInfo.group!!, path)
                                        if (execute.state == 0) {
                                            Logger.d("set property success")
                                        } else
                                            Logger.w("chgrp failure")
                                    } else
                                        Logger.w("file group is null")
                                }
                            } else
                                Logger.w("chown failure, ${execute.error}")
                        } else
                            Logger.w("file user is null")
                    } else
                        Logger.w("chmod failure")
                } else
                    Logger.w("permission other is null")
            } else
                Logger.w("permission group is null")
        } else
            Logger.w("permission user is null")

        return execute
    }

    /**
     * Returns true only when the clean command reports state 0.
     */
    fun cleanAppData(packageName: String): Boolean {
        val execute = Command.clean(packageName)
        return execute.state == 0
    }
}
