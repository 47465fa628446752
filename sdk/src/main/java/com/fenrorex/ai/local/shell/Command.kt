package com.fenrorex.ai.local.shell

import com.fenrorex.logger.Logger

/**
 * Runs the shell commands that ShellUtil and the helpers use, each through `sh -c`, so that a
 * trailing `*` in a path globs.
 */
object Command {

    fun cp(srcPath: String, destPath: String): ExecuteReply = execute("cp -r ${quote(srcPath)} ${quote(destPath)}")

    fun mv(srcPath: String, destPath: String): ExecuteReply = execute("mv ${quote(srcPath)} ${quote(destPath)}")

    fun rm(path: String): ExecuteReply = execute("rm -rf ${quote(path)}")

    fun du(path: String): ExecuteReply = execute("du -sh ${quote(path)}")

    fun exist(path: String): Boolean = execute("test -e ${quote(path)}").state == 0

    fun mkdir(path: String): ExecuteReply = execute("mkdir -p ${quote(path)}")

    fun chmod(path: String, mode: String): ExecuteReply = execute("chmod -R $mode ${quote(path)}")

    fun chmod(path: String): ExecuteReply = chmod(path, "755")

    fun chown(user: String, path: String): ExecuteReply = execute("chown -R ${quote(user)} ${quote(path)}")

    fun chgrp(group: String, path: String): ExecuteReply = execute("chgrp -R ${quote(group)} ${quote(path)}")

    /** Clears an app's data through the device's package manager. */
    fun clean(packageName: String): ExecuteReply = execute("pm clear ${quote(packageName)}")

    /** Stops an app through the device's activity manager. */
    fun kill(packageName: String): ExecuteReply = execute("am force-stop ${quote(packageName)}")

    /**
     * Lists a folder's entries (or a file's own entry); null when ls fails.
     */
    fun ls(path: String): List<FileInfo>? {
        val execute = execute("LC_ALL=C ls -l ${quote(path)}")
        if (execute.state != 0) return null
        val list = ArrayList<FileInfo>()
        execute.reply?.lines()?.forEach { line ->
            // mode, links, user, group, size, month, day, time or year, name
            val items = line.trim().split(Regex("\\s+"), 9)
            if (items.size == 9 && items[0].length >= 10) {
                val mode = items[0]
                val permission = Permission(mode.substring(0, 1), mode.substring(1, 4),
                        mode.substring(4, 7), mode.substring(7, 10))
                val name = items[8].substringAfterLast('/')
                list.add(FileInfo(name, items[4].toLongOrNull() ?: 0, permission, items[2], items[3]))
            }
        }
        return list
    }

    /**
     * Single-quotes a path for the shell; a trailing `*` stays outside the quotes so it globs.
     */
    private fun quote(path: String): String {
        val glob = path.endsWith("*")
        val plain = if (glob) path.dropLast(1) else path
        return "'" + plain.replace("'", "'\\''") + "'" + (if (glob) "*" else "")
    }

    private fun execute(command: String): ExecuteReply {
        return try {
            val process = ProcessBuilder("sh", "-c", command).start()
            val reply = process.inputStream.bufferedReader().readText()
            val error = process.errorStream.bufferedReader().readText()
            ExecuteReply(process.waitFor(), reply, error)
        } catch (e: Exception) {
            Logger.e(e, "execute $command")
            ExecuteReply(-1, null, e.message)
        }
    }
}
