package com.fenrorex.ai.websocket

import com.fenrorex.logger.Logger
import com.fenrorex.universal.common.Constant
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * 查询调度服务器
 */
class AllotClient {

    /**
     * Shared cache that stays empty until a query returns at least one entry.
     */
    private var serverAddress: MutableList<String> = arrayListOf()  //服务器地址

    /**
     * Never actually returns null, but returns an empty list when every attempt fails.
     */
    fun getServerAddress(hostUrl: String): List<String>? {
        if (serverAddress.isEmpty()) {
            serverAddress = queryServerAddressList(hostUrl)
        }

        return serverAddress
    }

    private fun getAddressList(hostUrl: String): MutableList<String>? {
        val baos = ByteArrayOutputStream(128)
        val buffer = ByteArray(128)
        var inputStream: InputStream? = null
        var conn: HttpURLConnection? = null
        //请求服务器地址列表
        try {
            val tmpServerAddress = ArrayList<String>()
            val url = URL(hostUrl)
            conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 6000
            conn.readTimeout = 6000
            conn.useCaches = false
            conn.doInput = true
            conn.doOutput = false
            // Reading responseCode sends the request and can block for up to the 6000 ms timeouts.
            val statusCode = conn.responseCode
            if (statusCode == 200) {
                inputStream = conn.inputStream
                var len: Int
                // Reads the whole body in 128-byte chunks until read returns -1.
                while (true) {
                    len = inputStream.read(buffer)
                    if (len == -1) {
                        break
                    }
                    baos.write(buffer, 0, len)
                }
                val result = baos.toByteArray()
                if (result.isNotEmpty()) {
                    val content = String(result, Constant.PUSH_ENCODE)
                    Logger.w("get server address success result=%s", content)
                    // Entries are split on commas without trimming, so "a, b" yields "a" and " b".
                    val splits = content.split(",")
                    tmpServerAddress.addAll(splits) //保存服务器地址
                    // The finally block still closes the stream and disconnects before this list
                    // reaches the caller.
                    return tmpServerAddress
                } else {
                    Logger.w("get server address failure return content empty.")
                }
            } else {
                Logger.w("get server address failure statusCode=%d", statusCode)
                conn.disconnect()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.e(e, "get server address ex")
        } finally {
            try {
                inputStream?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                conn?.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Reached on a non-200 status, an empty body or any exception.
        return null
    }

    private fun queryServerAddressList(hostUrl: String): MutableList<String> {
        //请求获取通信地址
        var url: String? = hostUrl
        var tmpServerAddress = getAddressList(hostUrl)
        if (tmpServerAddress?.isEmpty() != false) {
            if (hostUrl.startsWith("http://")) {
                url = hostUrl.replace("http://", "https://")
            } else {
                url = null
            }
            if (url != null) {
                tmpServerAddress = getAddressList(url)
            }
        }

        if (tmpServerAddress?.isNotEmpty() == true) {
            serverAddress.clear()
            serverAddress.addAll(tmpServerAddress)
        }
        // Returns the shared cache itself, not a copy.
        return serverAddress
    }
}
