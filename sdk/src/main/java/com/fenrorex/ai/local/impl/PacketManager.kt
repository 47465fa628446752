/*
 * Downloads, checks, unzips and installs offline language packets, and later removes them.
 * startDownload passes each ASR, TTS and MT packet of a LocalPacket to download(), which reports a
 * packet that is already installed, installs an archive that has finished downloading, or starts a
 * resumable transfer on the shared Download with mListener attached. The listener finds packets by
 * id in downloadTask, updates their state and byte counts, saves them through PacketDB and, on
 * completion, hands them to pushPacket, which runs decompression on a new thread. Until init has
 * run, saveDownload does nothing, so packet states are not stored.
 */
package com.fenrorex.ai.local.impl

import android.content.Context
import android.text.TextUtils
import com.fenrorex.ai.local.LConstant
import com.fenrorex.ai.local.LConstant.ENGINE_TYPE_ASR
import com.fenrorex.ai.local.LConstant.ENGINE_TYPE_MT
import com.fenrorex.ai.local.LConstant.ENGINE_TYPE_TTS
import com.fenrorex.ai.local.LConstant.PACK_STATE_COMPLETED
import com.fenrorex.ai.local.LConstant.PACK_STATE_DOWNLOADFINISH
import com.fenrorex.ai.local.LConstant.PACK_STATE_DOWNLOADING
import com.fenrorex.ai.local.LConstant.PACK_STATE_DOWNLOADPAUSE
import com.fenrorex.ai.local.LConstant.PACK_STATE_PUSHING
import com.fenrorex.ai.local.LConstant.PACK_STATE_UPDATEABLE
import com.fenrorex.ai.local.db.PacketDB
import com.fenrorex.ai.local.entity.LocalPacket
import com.fenrorex.ai.local.entity.Packet
import com.fenrorex.ai.local.shell.LocalHelper
import com.fenrorex.ai.local.shell.ShellUtil
import com.fenrorex.ai.local.util.ZipUtil
import com.fenrorex.logger.Logger
import com.fenrorex.universal.download.Downinfo
import com.fenrorex.universal.download.Download
import com.fenrorex.universal.download.DownloadListener
import com.fenrorex.universal.utils.MD5
import java.io.File
import java.lang.ref.WeakReference

object PacketManager {

    /**
     * Receives packet events: progress and pause updates, errors with a numeric code, completion
     * (also for packets found already installed), and onUpdateOk only after a provider 29 ASR push
     * succeeds.
     */
    interface ICallback {
        fun onProgress(packet: Packet)
        fun onError(packet: Packet, state: Int)
        fun onCompleted(packet: Packet)
        fun onUpdateOk(packet: Packet)
    }

    /**
     * Held weakly so this singleton does not keep the Context alive.
     */
    private var contextRef : WeakReference<Context>? = null
    private val mDownload: Download = Download.build()
    var mCallback: ICallback? = null
    /**
     * Packets keyed by id, added only when doDownload starts a transfer. Entries are removed by
     * stopDownload and destroy, but a finished download keeps its entry.
     */
    private val downloadTask = mutableMapOf<Long, Packet>()
    /**
     * Stays null until init is called. Saves made before then are dropped without an error.
     */
    private var mDatabase: PacketDB? = null

    fun init(context: Context) {
        contextRef = WeakReference(context)
        // Only the first init opens the database. Later calls only replace the context reference.
        if (mDatabase == null) {
            mDatabase = PacketDB(context)
        }
    }

    fun startDownload(localPacket: LocalPacket) {
        localPacket.asrPacket?.let { download(it) }
        localPacket.ttsPacket?.let { download(it) }
        localPacket.mtPacket?.let { download(it) }
    }

    fun stopDownload(localPacket: LocalPacket) {
        localPacket.asrPacket?.let { stopDownload(it, true) }
        localPacket.ttsPacket?.let { stopDownload(it, true) }
        localPacket.mtPacket?.let {  stopDownload(it, true) }
        // The LocalPacket is marked paused even when none of its packets were downloading.
        localPacket.state = PACK_STATE_DOWNLOADPAUSE
    }

    /**
     * Builds a fresh Downinfo from the packet's fields to tell Download which transfer to stop. If
     * the url or path is empty, nothing is stopped, but the packet is still removed from the map
     * and saved. Only a downloading packet becomes paused, so finished or pushing states stay as
     * they are.
     */
    private fun stopDownload(packet: Packet, callback: Boolean) {
        val downloadInfo = getDowninfo(packet)
        if (downloadInfo != null) {
            mDownload.stop(downloadInfo)
        }

        downloadTask.remove(packet.id)
        if (packet.state == PACK_STATE_DOWNLOADING) {
            packet.state = PACK_STATE_DOWNLOADPAUSE
        }

        if (callback) {
            mCallback?.onProgress(packet)
        }
        saveDownload(packet)
    }

    /**
     * Returns null for a packet that was never started or has been stopped or cleaned.
     */
    fun getPacket(id: Long): Packet? {
        return downloadTask[id]
    }

    fun clean(localPacket: LocalPacket) {
        clean(localPacket, true)
    }

    internal fun clean(localPacket: LocalPacket, callback: Boolean) {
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
     * Stops any transfer, deletes the archive, and then deletes the installed engine data. Its
     * path is built as "<cache dir>/<type>_<langId>", so type 1 with langId 7 gives ".../1_7". For
     * ASR, only providers 29 and 21 set a path, so other providers lose only their archive. TTS
     * and MT ignore the provider.
     */
    private fun clean(packet: Packet, callback: Boolean) {
        stopDownload(packet, callback)

        val path = packet.filePath
        if (!TextUtils.isEmpty(path)) {
            val file = File(path)
            if (file.exists()) {
                file.delete()
            }
        }

        var offlinePath: String? = null

        when(packet.type) {
            ENGINE_TYPE_ASR -> {
                if (packet.provider == 29) {
                    val langName: String = "" + packet.type + '_' + packet.langId
                    if (!TextUtils.isEmpty(langName)) {
                        offlinePath = LConstant.TH_ASR_CACHE_PATH + '/' + langName
                    }
                }else if (packet.provider == 21) {
                    val langName: String = "" + packet.type + '_' + packet.langId
                    if (!TextUtils.isEmpty(langName)) {
                        offlinePath = LConstant.GG_ASR_CACHE_PATH + '/' + langName
                    }
                }

            }
            ENGINE_TYPE_TTS -> {
                val langName: String = "" + packet.type + '_' + packet.langId
                if (!TextUtils.isEmpty(langName)) {
                    offlinePath = LConstant.GG_TTS_CACHE_PATH + '/' + langName
                }
            }
            ENGINE_TYPE_MT -> {
                val langName: String = "" + packet.type + '_' + packet.langId
                if (!TextUtils.isEmpty(langName)) {
                    // The trailing '*' makes the delete a wildcard pattern that covers every MT
                    // entry beginning with this prefix.
                    offlinePath = LConstant.MS_MT_CACHE_PATH + '/' + langName + '*'
                }
            }
        }

        if (offlinePath != null && !TextUtils.isEmpty(offlinePath)) {
            ShellUtil.delete(offlinePath)
        }
    }

    /**
     * Does not save packet states and leaves mCallback and the database in place.
     */
    fun destroy() {
        mDownload.stopAll()
        downloadTask.clear()
    }

    private val mListener = object: DownloadListener {
        override fun onCompleted(id: Long) {
            // The state is set before the save so that the database records the download as
            // finished, and pushPacket then sees the state it acts on.
            downloadTask[id]?.let { it.state = PACK_STATE_DOWNLOADFINISH }
            val packet = downloadTask[id]

            Logger.d("download finish, packet = $packet")

            if (packet != null) {
                saveDownload(packet)
                pushPacket(packet)
            }
        }

        // The packet is marked paused so that a later download() call resumes it through
        // doDownload. The callback gets code 1007.
        override fun onError(id: Long, e: Throwable) {
            saveDownload(id)

            Logger.e(e, "local packet download")

            downloadTask[id]?.let {
                it.state = PACK_STATE_DOWNLOADPAUSE
                saveDownload(it)
                mCallback?.onError(it, 1007)
            }
        }

        override fun onNext(id: Long, info: Downinfo) {
            //nothing
        }

        override fun onProgress(id: Long, readBytes: Long, totalBytes: Long) {
            downloadTask[id]?.let {
                // These counts are saved later, on stop or error, and getDowninfo feeds them back
                // as the resume point.
                it.readBytes = readBytes
                it.totalBytes = totalBytes
                it.state = PACK_STATE_DOWNLOADING
                mCallback?.onProgress(it)
            }
        }

        override fun onStarted(id: Long) {
            downloadTask[id]?.let {
                it.state = PACK_STATE_DOWNLOADING
            }
            Logger.d("download onStarted : $id")
        }

        // Saves the last byte counts reached before the stop.
        override fun onStoped(id: Long) {
            saveDownload(id)
        }
    }

    /**
     * Returns null when the file path or the url is empty, and callers then skip the transfer. The
     * saved readBytes and totalBytes give the resume offset.
     */
    private fun getDowninfo(packet: Packet): Downinfo? {
        if (!TextUtils.isEmpty(packet.filePath)) {
            if (!TextUtils.isEmpty(packet.url)) {
                return Downinfo(packet.id, packet.url, packet.filePath,
                        packet.readBytes, packet.totalBytes, listener = mListener)
            } else {
                Logger.w("local download url is null")
            }
        } else {
            Logger.w("local download file path is null")
        }
        return null
    }

    /**
     * The installed check comes first, so a packet already present is reported completed whatever
     * state was saved. A packet in a paused, updateable or downloading state goes to doDownload.
     */
    private fun download(packet: Packet) {
        if (isExistPacket(packet)) {
            packet.state = PACK_STATE_COMPLETED
            mCallback?.onCompleted(packet)
        } else {
            when (packet.state) {
                PACK_STATE_DOWNLOADFINISH -> {
                    Logger.d("local packet download finish $packet")
                    pushPacket(packet)
                }
                PACK_STATE_COMPLETED -> {
                    Logger.w("local download file exist")
                }
                PACK_STATE_PUSHING -> {
                    Logger.d("local packet decompression")
                }
                else -> {
                    Logger.d("local packet download start, $packet")
                    doDownload(packet)
                }
            }
        }
    }

    private fun isExistPacket(packet: Packet): Boolean {
        return LocalHelper.hasLocalPacket(packet.langId, packet.type, packet.provider, true)
    }

    /**
     * Trims a stale resume offset before the transfer starts. If the saved count is 5000 but the
     * file holds 3000 bytes, the transfer resumes at 3000. If the file is gone, it restarts at 0.
     * A file longer than the saved count is left as it is.
     */
    private fun doDownload(packet: Packet) {
        val downloadInfo = getDowninfo(packet)
        if (downloadInfo != null) {
            // Resume from the partially downloaded file if it is still there
            if (downloadInfo.readBytes > 0) {
                val file = File(downloadInfo.savePath)
                if (file.exists()) {
                    val fileLength = file.length()
                    Logger.d("file length $fileLength, read length ${downloadInfo.readBytes}, total length ${downloadInfo.totalBytes}")

                    // All three sizes must match before the download is skipped. Example: read
                    // 1000, total 1000, file 1000. The whole archive is then unzipped as a finished
                    // download is, whatever state it was saved in.
                    if (downloadInfo.readBytes == downloadInfo.totalBytes && downloadInfo.readBytes == fileLength) {
                        packet.state = PACK_STATE_DOWNLOADFINISH
                        pushPacket(packet)
                        return
                    }

                    if (downloadInfo.readBytes > fileLength) {
                        downloadInfo.readBytes = fileLength
                    }
                }else{
                    downloadInfo.readBytes = 0
                }
            }

            Logger.d("start download : $packet")
            // Registered first: the listener finds the packet by id, and a fast download or error
            // can report before start returns.
            downloadTask[packet.id] = packet
            mDownload.start(downloadInfo)
        }
    }

    /**
     * Only packets still held in downloadTask are saved.
     */
    private fun saveDownload(id: Long) {
        val packet = downloadTask[id]

        if (packet != null) {
            saveDownload(packet)
        }
    }

    private fun saveDownload(packet: Packet) {
        mDatabase?.let {
            it.insertOrUpdate(packet)
        }
    }

    /**
     * Does nothing for any state other than download-finished, so download-finished is the only
     * state from which an install can start.
     */
    private fun pushPacket(packet: Packet) {
        when(packet.state) {
            PACK_STATE_DOWNLOADFINISH -> {
                // Decompression runs on its own thread. Callbacks from decompression therefore
                // arrive off the caller's thread. State 5 is set before it starts, so a repeated
                // download() call does not start a second one.
                packet.state = PACK_STATE_PUSHING
                Thread(Runnable {
                    decompression(packet)
                }).start()
            }
        }
    }

    /**
     * Compares the sizes reported by ShellUtil. The unzipped output must be at least as large as
     * the archive: a 100-byte archive with 80 bytes of output fails, while equal sizes pass.
     */
    private fun isFileValid(src: String, dst: String): Boolean {
        val srcSize = ShellUtil.getProbablySize(src)
        val dstSize = ShellUtil.getProbablySize(dst)
        if (dstSize < srcSize) {
            return false
        }
        return true
    }

    /**
     * Verifies the archive's MD5, unzips it beside itself, checks the output size and pushes the
     * result to the engine matching the packet's type and provider. A mismatched checksum or a
     * failed unzip deletes the archive and marks the packet updateable. A provider with no match
     * leaves ret false, so it ends in error 2004.
     */
    internal fun decompression(packet: Packet): Boolean {
        packet.state = PACK_STATE_PUSHING
        var ret = false
        val file = File(packet.filePath)
        if (file.exists()) {
            val md5: String? = MD5.md5(file)

            if (md5 == packet.md5) {
                val srcPath = file.absolutePath
                // Unzips into the archive's own directory and returns the output path, or null or
                // empty on failure.
                val dstPath = ZipUtil.unzip(srcPath, file.parent)

                if (dstPath != null && !TextUtils.isEmpty(dstPath) && isFileValid(srcPath, dstPath)) {

                    // Lets the caller see the pushing state once the archive has passed its
                    // checks.
                    mCallback?.onProgress(packet)

                    when(packet.type) {
                        ENGINE_TYPE_ASR -> {
                            when(packet.provider) {
                                29 -> {
                                    Logger.d("push to th asr offline")
                                    ret = LocalHelper.pushToLocalTHASR(dstPath)
                                    if (ret) {
                                        mCallback?.onUpdateOk(packet)
                                    }
                                }
                                21 -> {
                                    Logger.d("push to gg asr offline")
                                    ret = LocalHelper.pushToLocalGGASR(dstPath)
                                }
                                else -> {
                                    Logger.w("push to unknown asr offline")
                                }
                            }
                        }
                        ENGINE_TYPE_TTS -> {
                            when(packet.provider) {
                                21 -> {
                                    ret = LocalHelper.pushToLocalGGTTS(dstPath)
                                }
                            }
                        }
                        ENGINE_TYPE_MT -> {
                            when(packet.provider) {
                                22 -> {
                                    ret = LocalHelper.pushToLocalMSMT(dstPath)
                                }
                            }
                        }
                    }
                }else{

                    if (dstPath != null && !TextUtils.isEmpty(dstPath)) {
                        Logger.w("src file size : ${ShellUtil.getProbablySize(srcPath)}" + ", dst file size : ${ShellUtil.getProbablySize(dstPath)}")
                    }

                    Logger.w("file unzip error, ${file.absolutePath}")

                    packet.state = PACK_STATE_UPDATEABLE
                    delete(file.absolutePath)
                }

                // The unzipped output is deleted right after the push attempt, whether or not the
                // push succeeded.
                delete(dstPath)
            }
            else {
                Logger.w("file md5 no match, $packet")
                packet.state = PACK_STATE_UPDATEABLE
                delete(packet.filePath)
            }
        }
        else {
            packet.state = PACK_STATE_UPDATEABLE
            Logger.w("file no exist ${packet.filePath}")
        }

        if (ret) {
            Logger.d("local packet push completed, $packet")

            // Only on success is the archive deleted, after the completed state has been saved.
            packet.state = PACK_STATE_COMPLETED
            saveDownload(packet)
            mCallback?.onCompleted(packet)

            delete(packet.filePath)
        }
        else {
            Logger.d("local packet push error, $packet")

            // A failed push keeps its checked archive: state 3 lets the next start install it.
            if (packet.state == PACK_STATE_PUSHING) packet.state = PACK_STATE_DOWNLOADFINISH
            saveDownload(packet)
            mCallback?.onError(packet, 2004)
        }
        return ret
    }

    /**
     * Ignores null or empty paths, so callers can pass the result of a failed unzip.
     */
    private fun delete(path: String?) {
        if (path != null && !TextUtils.isEmpty(path)) {
            ShellUtil.delete(path)
        }
    }
}
