/*
 * Downloads, verifies, unzips and installs offline language packets, and saves their progress
 * through PacketDB. build hands out one shared instance; startDownload picks by packet state
 * whether to report completion, install an archive that is already downloaded, or start a transfer
 * through Download with mListener. downloadTask maps packet ids to the live Packet objects so the
 * listener, which gets only ids, can update bytes and state, notify mCallback and save the row. A
 * finished archive is MD5-checked and unzipped on the common thread pool, then passed to
 * Management.pushToLocal; success sets state 4 and deletes the archive. stopDownload and clean
 * stop the transfer and drop the packet from downloadTask, and clean also resets progress and
 * deletes its files.
 */
package com.fenrorex.ai.local.manage

import android.content.Context
import android.text.TextUtils
import com.fenrorex.ai.local.db.PacketDB
import com.fenrorex.ai.local.entity.LocalPacket
import com.fenrorex.ai.local.entity.Packet
import com.fenrorex.ai.local.shell.ShellUtil
import com.fenrorex.ai.local.util.ZipUtil
import com.fenrorex.logger.Logger
import com.fenrorex.universal.download.Downinfo
import com.fenrorex.universal.download.Download
import com.fenrorex.universal.download.DownloadListener
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.utils.MD5
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.ThreadPoolExecutor

/**
 * 离线语言包下载与安装管理
 */
internal class PackageManager(context: Context) {

    companion object {
        var mManager: PackageManager? = null
        /**
         * Creation is checked again under the class lock, so only the first caller's context
         * builds the database; later calls only swap in their context when the held one has been
         * collected.
         */
        fun build(context: Context) : PackageManager {
            if (mManager == null) {
                synchronized(PackageManager::class) {
                    if (mManager == null) {
                        mManager = PackageManager(context)
                    }
                }
            }
            val weakRefContext = mManager?.contextRef?.get()
            if (weakRefContext == null) {
                mManager?.contextRef = WeakReference(context)
            }
            return mManager!!
        }
    }

    private var contextRef = WeakReference(context)

    private var mDatabase: PacketDB? = PacketDB(context)
    private val mDownload = Download.build()
    /**
     * Holds only packets started by doDownload; listener events for ids not present here are
     * ignored.
     */
    private val downloadTask: MutableMap<Long?, Packet> = LinkedHashMap()
    /**
     * Every notification is skipped while this is null; decompression calls it from the common
     * thread pool.
     */
    var mCallback : ICallback? = null

    fun startDownload(localPacket: LocalPacket) {
        localPacket.asrPacket?.let { startDownload(it) }
        localPacket.ttsPacket?.let { startDownload(it) }
        localPacket.mtPacket?.let { startDownload(it) }
    }

    fun stopDownload(localPacket: LocalPacket) {
        localPacket.asrPacket?.let { stopDownload(it, true) }
        localPacket.ttsPacket?.let { stopDownload(it, true) }
        localPacket.mtPacket?.let { stopDownload(it, true) }
    }

    /**
     * Stops all transfers and forgets live packets; the shared instance and database stay in
     * place.
     */
    fun destroy() {
        mDownload.stopAll()
        downloadTask.clear()
    }

    /**
     * Returns null once the packet was stopped, cleaned or destroyed.
     */
    fun getPacket(id: Long): Packet? {
        return downloadTask[id]
    }

    fun clean(localPacket: LocalPacket) {
        clean(localPacket, true)
    }

    /**
     * The callback flag reaches stopDownload and decides whether onProgress fires for each
     * sub-packet.
     */
    internal fun clean(localPacket: LocalPacket, callback : Boolean) {
        localPacket.state = 0
        localPacket.asrPacket?.let {
            clean(it, callback)
        }
        localPacket.ttsPacket?.let {
            clean(it, callback)
        }
        localPacket.mtPacket?.let {
            clean(it, callback)
        }
    }

    fun clean(packet: Packet) {
        clean(packet, true)
    }
    /**
     * State and readBytes are reset before stopDownload, so the row it saves already shows state 0
     * and no progress; then the archive and the langId cache directory are deleted.
     */
    private fun clean(packet: Packet, callback : Boolean) {
        packet.state = 0
        packet.readBytes = 0
        stopDownload(packet, callback)
        var path = packet.filePath
        if (!TextUtils.isEmpty(path)) {
            val file = File(path)
            if (file.exists()) {
                file.delete()
            }
        }

        path = Management.getCachePath(packet, packet.langId)
        if (!TextUtils.isEmpty(path)) {
            ShellUtil.delete(path!!)
        }
    }

    private fun startDownload(packet: Packet) {
        // The handler check wins over any stored state, so an installed model reports completion
        // without touching files.
        if (Management.hasLocalModel(packet)) {
            packet.state = 4
            mCallback?.onCompleted(packet)
            return
        }
        when(packet.state) {
            3 -> {
                Logger.d("local packet download finish $packet")
                pushPacket(packet)
            }
            4 -> {
                Logger.w("local download file exist")
            }
            // State 5 means an unzip is already queued or running, so a repeated start does
            // nothing.
            5 -> {
                Logger.d("local packet decompression")
            }
            else -> {
                Logger.d("local packet download start, $packet")
                doDownload(packet)
            }
        }
    }

    /**
     * Only an active transfer (state 1) becomes 2; any other state is kept, and the row is saved
     * either way.
     */
    private fun stopDownload(packet: Packet, callback : Boolean) {
        getDowninfo(packet)?.apply {
            mDownload.stop(this)
        }
        downloadTask.remove(packet.id)
        if (packet.state == 1) {
            packet.state = 2
        }
        if (callback) {
            mCallback?.onProgress(packet)
        }
        saveDownload(packet)
    }

    private fun pushPacket(packet: Packet) {
        // 只有下载完成的包才解压
        when(packet.state) {
            3 -> {
                // Unzipping runs on the common thread pool so the caller is not blocked. State 5 is
                // set first, so a repeated start does not queue a second unzip.
                packet.state = 5
                getThread().execute{
                    decompression(packet)
                }
            }
        }
    }

    private fun decompression(packet: Packet) : Boolean {
        packet.state = 5
        var push = false
        val file = File(packet.filePath!!)
        if (file.exists()) {
            // An MD5 mismatch deletes the archive and resets to 0, so the next start downloads it
            // again.
            if (MD5.md5(file) == packet.md5) {
                // Unzips next to the archive; the result must pass the size check in isFileValid.
                val dstPath = ZipUtil.unzip(file.absolutePath, file.parent)
                if (TextUtils.isEmpty(dstPath) || !isFileValid(file.absolutePath, dstPath!!)) {
                    if (!TextUtils.isEmpty(dstPath)) {
                        Logger.w("src file size : ${ShellUtil.getProbablySize(file.absolutePath)}, " +
                                "dst file size : ${ShellUtil.getProbablySize(dstPath!!)}")
                    }
                    Logger.w("file unzip error, ${file.absolutePath}")
                    packet.state = 0
                    delete(file.absolutePath)
                } else {
                    mCallback?.onProgress(packet)
                    push = Management.pushToLocal(packet, dstPath)
                }
                // Extracted output is deleted whether or not the push succeeded, so the handler
                // must have taken what it needs.
                delete(dstPath)
            } else {
                Logger.w("file md5 no match, $packet")
                packet.state = 0
                delete(packet.filePath)
            }
        } else {
            packet.state = 0
            Logger.w("file no exist ${packet.filePath}")
        }
        // Failed checks have already set 0 and stay 0; only a failed push, still at 5, falls back
        // to 3.
        if (push) {
            Logger.d("local packet push completed, $packet")
            packet.state = 4
            saveDownload(packet)
            mCallback?.onCompleted(packet)
            delete(packet.filePath)
        } else {
            Logger.d("local packet push error, $packet")
            // A failed push keeps its checked archive: state 3 lets the next start install it.
            if (packet.state == 5) packet.state = 3
            saveDownload(packet)
            mCallback?.onError(packet, 2004)
        }
        return push
    }

    private fun delete(path: String?) {
        if (!TextUtils.isEmpty(path)) {
            ShellUtil.delete(path!!)
        }
    }

    /**
     * 用户检查文件的合法性
     */
    private fun isFileValid(src: String, dst: String) : Boolean {
        // 只判断文件大小就可以了
        val srcSize = ShellUtil.getProbablySize(src)
        val dstSize = ShellUtil.getProbablySize(dst)
        // Extracted output must be at least as large as the archive, e.g. archive 120 with output
        // 300 passes, output 80 fails.
        return dstSize >= srcSize
    }

    /**
     * Saves only while the packet is still in downloadTask; otherwise nothing is written.
     */
    private fun saveDownload(id: Long) {
        downloadTask[id]?.apply {
            saveDownload(this)
        }
    }

    private fun saveDownload(packet: Packet) {
        mDatabase?.insertOrUpdate(packet)
    }

    val database: PacketDB?
        get() = mDatabase

    /**
     * Needs both filePath and url, and packet.id must be set; the transfer resumes from the
     * packet's readBytes and totalBytes, and a null result makes doDownload and stopDownload skip
     * the transfer.
     */
    private fun getDowninfo(packet: Packet) : Downinfo? {
        var info: Downinfo? = null
        if (!TextUtils.isEmpty(packet.filePath)) {
            if (!TextUtils.isEmpty(packet.url)) {
                info = Downinfo(packet.id!!, packet.url!!,
                    packet.filePath!!, packet.readBytes, packet.totalBytes, 0, 0, 0, null, mListener)
            } else {
                Logger.w("local download url is null")
            }
        } else {
            Logger.w("local download file path is null")
        }
        return info
    }

    private fun doDownload(packet: Packet) {
        getDowninfo(packet)?.let {
            // Resume check: readBytes 500, totalBytes 500 and file length 500 skip the transfer
            // and install; readBytes 500 with a 300-byte file resumes at 300; a missing file
            // restarts at 0. Only the Downinfo's readBytes changes, not the packet's.
            if (it.readBytes > 0) {
                val file = File(it.savePath)
                if (file.exists()) {
                    val fileLength = file.length()
                    Logger.d("file length $fileLength, " +
                            "read length ${it.readBytes}, " +
                            "total length ${it.totalBytes}")
                    if (it.readBytes == it.totalBytes && it.readBytes == fileLength) {
                        packet.state = 3
                        pushPacket(packet)
                        return
                    }
                    if (it.readBytes > fileLength) {
                        it.readBytes = fileLength
                    }
                } else {
                    it.readBytes = 0
                }
            }
            Logger.d("start download : $packet")
            mDownload.start(it)
            downloadTask[packet.id] = packet
        }
    }


    private val mListener = object : DownloadListener {
        override fun onStarted(id: Long) {
            // Marks the live packet as transferring; nothing is saved until stop, error or
            // completion.
            downloadTask[id]?.apply {
                state = 1
            }
            Logger.d("download onStarted : $id")
        }
        override fun onNext(id: Long, info: Downinfo) {

        }
        override fun onProgress(id: Long, readBytes: Long, totalBytes: Long) {
            downloadTask[id]?.apply {
                this.readBytes = readBytes
                this.totalBytes = totalBytes
                state = 1
                mCallback?.onProgress(this)
            }
        }
        override fun onStoped(id: Long) {
            // Saves the last progress recorded by onProgress so a later start can resume.
            saveDownload(id)
        }
        override fun onCompleted(id: Long) {
            // State 3 is saved before the install is queued, so the row shows a finished download
            // even if installing fails; the packet stays in downloadTask.
            downloadTask[id]?.apply {
                state = 3
            }
            val packet = downloadTask[id]
            Logger.d("download finish, packet = $packet")
            packet?.let {
                saveDownload(it)
                pushPacket(it)
            }
        }
        override fun onError(id: Long, e: Throwable) {
            saveDownload(id)
            Logger.e(e, "local packet download")
            downloadTask[id]?.let {
                // Stopped with state 2 and reported with code 1007; the partial file is kept for
                // resume.
                it.state = 2
                saveDownload(it)
                mCallback?.onError(it, 1007)
            }
        }
    }

    /**
     * Shared pool that runs unzip and push away from the caller.
     */
    private fun getThread(): ThreadPoolExecutor {
        return ExecutorManager.build().commonThread
    }

    /**
     * onProgress fires during transfer, on stop or clean when callback is true, and just before a
     * push; onError receives 1007 for a failed download and 2004 for a failed install.
     */
    internal interface ICallback {
        fun onProgress(packet: Packet)
        fun onError(packet: Packet, state : Int)
        fun onCompleted(packet: Packet)
        fun onUpdateOk(packet: Packet)
    }
}
