// Stand-in for the pack server (backend.example): answers the offline-pack check
// POST /mono-biz-app/translation/confOfflinePackage (a BaseMsg<PacketBody> JSON in, a BaseReply<List<Packet>>
// out) from the pack archives it holds, and serves those archives at /packs/... with Range support (206).
// HTTPS on 127.0.0.1:443 with the stand-ins' certificate (key store at System.getProperty("standin.keyStore")).
package com.fenrorex.standin

import com.fenrorex.universal.utils.MD5
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

object PackServer {
    const val HOST = "backend.example"
    const val SYNCH_PATH = "/mono-biz-app/translation/confOfflinePackage"

    private class Pack(val file: File, val version: String)

    /** Archives held, by "langId_type_provider". */
    private val packs = ConcurrentHashMap<String, Pack>()

    /** The reply code of the check; anything but 8000 answers that code with no packs. */
    @Volatile var code = 8000

    /** Pause after each 16 KB of an archive sent, so a download can be caught midway. */
    @Volatile var chunkDelayMs = 0L

    /** The Range headers of the archive requests, in order ("" when none). */
    val ranges: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 16).apply {
            httpsConfigurator = HttpsConfigurator(standInTls())
            executor = Executors.newCachedThreadPool { r -> Thread(r, "pack-server").apply { isDaemon = true } }
            createContext(SYNCH_PATH) { handle(it) { synch(it) } }
            createContext("/packs/") { handle(it) { serve(it) } }
            start()
        }
    }

    /** Holds [file] as the archive of one part (type 0 asr, 1 tts, 2 mt) of a language's pack. */
    fun register(langId: Int, type: Int, provider: Int, file: File, version: String = "1.0.0") {
        packs["${langId}_${type}_$provider"] = Pack(file, version)
    }

    fun reset() {
        packs.clear()
        ranges.clear()
        code = 8000
        chunkDelayMs = 0
    }

    fun url(key: String) = "https://$HOST/packs/$key"

    private fun handle(exchange: HttpExchange, work: (HttpExchange) -> Unit) {
        try {
            work(exchange)
        } catch (e: IOException) {
            // the client went away (a paused download)
        } finally {
            exchange.close()
        }
    }

    /** Each asked part this server holds an archive for comes back with its url, md5, size and version. */
    private fun synch(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return exchange.sendResponseHeaders(405, -1)
        val request = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
        val reply = JsonObject()
        reply.addProperty("code", code)
        if (code == 8000) {
            val asked = request.getAsJsonObject("body")?.getAsJsonArray("languages") ?: JsonArray()
            val list = JsonArray()
            for (item in asked) {
                val part = item.asJsonObject
                val langId = part.get("langId").asInt
                val type = part.get("type").asInt
                val provider = part.get("provider").asInt
                val key = "${langId}_${type}_$provider"
                val pack = packs[key] ?: continue
                list.add(JsonObject().apply {
                    addProperty("langId", langId)
                    addProperty("type", type)
                    addProperty("provider", provider)
                    addProperty("url", url(key))
                    addProperty("md5", MD5.md5(pack.file))
                    addProperty("packageSize", pack.file.length())
                    addProperty("packVersion", pack.version)
                })
            }
            reply.add("body", list)
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** GET /packs/{key}: the whole archive (200) or, for "Range: bytes=N-", the rest from N (206). */
    private fun serve(exchange: HttpExchange) {
        val range = exchange.requestHeaders.getFirst("Range")
        ranges.add(range ?: "")
        val file = packs[exchange.requestURI.path.removePrefix("/packs/")]?.file
        if (file == null || !file.isFile) return exchange.sendResponseHeaders(404, -1)
        val size = file.length()
        val from = range?.let { Regex("bytes=(\\d+)-").find(it)?.groupValues?.get(1)?.toLong() } ?: 0L
        if (from >= size && size > 0) {
            exchange.responseHeaders.add("Content-Range", "bytes */$size")
            return exchange.sendResponseHeaders(416, -1)
        }
        exchange.responseHeaders.add("Content-Type", "application/zip")
        if (range != null) {
            exchange.responseHeaders.add("Content-Range", "bytes $from-${size - 1}/$size")
            exchange.sendResponseHeaders(206, size - from)
        } else {
            exchange.sendResponseHeaders(200, size)
        }
        FileInputStream(file).use { input ->
            input.skip(from)
            exchange.responseBody.use { out ->
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    out.write(buffer, 0, n)
                    out.flush()
                    if (chunkDelayMs > 0) Thread.sleep(chunkDelayMs)
                }
            }
        }
    }
}
