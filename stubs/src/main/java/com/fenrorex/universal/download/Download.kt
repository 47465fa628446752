// Stand-in for the maker's download library (com.fenrorex.universal.download): a resumable HTTP(S) download
// on a worker thread. A download with readBytes > 0 asks for "Range: bytes=readBytes-" and continues the file
// from there; a 200 answer (no range support) starts the file over.
package com.fenrorex.universal.download

import com.fenrorex.universal.thread.ExecutorManager
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

interface DownloadListener {
    fun onStarted(id: Long)
    fun onProgress(id: Long, readBytes: Long, totalBytes: Long)
    fun onNext(id: Long, info: Downinfo)
    fun onCompleted(id: Long)
    fun onError(id: Long, e: Throwable)
    fun onStoped(id: Long)
}

class Downinfo(
    val id: Long,
    val url: String,
    val savePath: String,
    var readBytes: Long,
    var totalBytes: Long,
    val listener: DownloadListener? = null
) {
    @Volatile
    internal var stopped = false
}

class Download private constructor() {
    private val running = ConcurrentHashMap<Long, Downinfo>()

    /** Starts the download on a worker thread, unless one with the same id is still running. */
    @Synchronized
    fun start(info: Downinfo) {
        if (running[info.id]?.stopped == false) return
        info.stopped = false
        running[info.id] = info
        ExecutorManager.build().commonThread.execute { run(info) }
    }

    /** Stops the running download with this info's id; it reports onStoped. */
    fun stop(info: Downinfo) {
        running[info.id]?.stopped = true
    }

    fun stopAll() {
        running.values.forEach { it.stopped = true }
    }

    private fun run(info: Downinfo) {
        val listener = info.listener
        try {
            if (info.stopped) throw IOException("stopped")
            listener?.onStarted(info.id)
            val conn = URL(info.url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            if (info.readBytes > 0) conn.setRequestProperty("Range", "bytes=${info.readBytes}-")
            try {
                val code = conn.responseCode
                if (code == 200) info.readBytes = 0 else if (code != 206) throw IOException("HTTP $code: ${info.url}")
                val length = conn.contentLengthLong
                info.totalBytes = if (length >= 0) info.readBytes + length else -1
                File(info.savePath).absoluteFile.parentFile?.mkdirs()
                RandomAccessFile(info.savePath, "rw").use { out ->
                    out.setLength(info.readBytes)
                    out.seek(info.readBytes)
                    conn.inputStream.use { input ->
                        val buffer = ByteArray(64 * 1024)
                        var reported = 0L
                        while (!info.stopped) {
                            val n = input.read(buffer)
                            if (n < 0 || info.stopped) break
                            out.write(buffer, 0, n)
                            info.readBytes += n
                            if (System.currentTimeMillis() - reported >= 200) {
                                reported = System.currentTimeMillis()
                                progress(info)
                            }
                        }
                    }
                }
            } finally {
                conn.disconnect()
            }
            if (info.stopped) {
                listener?.onStoped(info.id)
            } else {
                if (info.totalBytes < 0) info.totalBytes = info.readBytes
                if (info.readBytes < info.totalBytes) throw EOFException("closed at ${info.readBytes} of ${info.totalBytes}")
                progress(info)
                listener?.onCompleted(info.id)
            }
        } catch (e: Exception) {
            if (info.stopped) listener?.onStoped(info.id) else listener?.onError(info.id, e)
        } finally {
            running.remove(info.id, info)
        }
    }

    private fun progress(info: Downinfo) {
        info.listener?.onProgress(info.id, info.readBytes, info.totalBytes)
        info.listener?.onNext(info.id, info)
    }

    companion object {
        private val instance by lazy { Download() }

        fun build(): Download = instance
    }
}
