// Stand-in for the cloud speech server that WSChannel and WWSChannel talk to (WebSocket, the JSON packets of
// WSConstant: cmd 27 config, cmd 26 audio; replies are Packet<ReplyContent<String>> whose content is an
// AudioResponse as JSON). On 127.0.0.2 (sttws.service.example): wss on 443 (WWSChannel, and WSChannel through the
// dispatch stand-in), ended by a blocking TLS socket that passes the bytes on to a plain ws listener on a free port
// (the WebSocket library's own non-blocking TLS channel can hold a message back).
// It can't recognize speech. It describes what it received: each audio packet (16 kHz mono 16-bit PCM) gets an
// interim reply (its size) and a final one (its 100 ms frames as runs of tone, >= 40 dB, and silence; a packet
// ending in silence ends a sentence), in Chinese for language ids 0 and 2, else in English. A packet of silence
// alone gets code 10118 (no speech). A start config (state "0") must be signed md5(appKey + encoding + lang + salt +
// securityKey), else 9052; audio or an end config with no started session gets 9052 too. An end config (state "1")
// is answered, then completed "1".
package com.fenrorex.standin

import com.fenrorex.universal.utils.MD5
import com.fenrorex.universal.utils.Utils
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

object SpeechServer {
    const val HOST = "sttws.service.example"
    private const val INVALID = 9052
    private const val NO_SPEECH = 10118
    private const val FRAME = 3200 // 100 ms

    /** Port of the plain ws listener, 0 until started. */
    @Volatile
    var wsPort = 0
        private set

    private val address = InetAddress.getByName("127.0.0.2")

    /** Starts both listeners once; returns the plain ws port. */
    @Synchronized
    fun start(): Int {
        if (wsPort == 0) {
            wsPort = listen()
            val tls = standInTls().serverSocketFactory.createServerSocket(443, 50, address)
            thread(isDaemon = true) {
                while (true) {
                    val client = tls.accept()
                    val plain = Socket(address, wsPort)
                    pipe(client, plain)
                    pipe(plain, client)
                }
            }
        }
        return wsPort
    }

    /** Copies what [from] receives to [to] until either side closes, then closes both. */
    private fun pipe(from: Socket, to: Socket) = thread(isDaemon = true) {
        try {
            from.getInputStream().copyTo(to.getOutputStream(), 4096)
        } catch (e: IOException) {
            // the other direction closed the sockets
        } finally {
            from.close()
            to.close()
        }
    }

    private fun listen(): Int {
        val started = CountDownLatch(1)
        val server = object : WebSocketServer(InetSocketAddress(address, 0)) {
            override fun onStart() = started.countDown()
            override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
            override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}
            override fun onMessage(conn: WebSocket, message: String) = answer(conn, message)
            override fun onError(conn: WebSocket?, ex: Exception) {
                if (conn == null) started.countDown() // could not listen
            }
        }
        server.isReuseAddr = true
        server.isDaemon = true
        server.start()
        check(started.await(5, TimeUnit.SECONDS)) { "speech stand-in not listening" }
        return server.port
    }

    private fun JsonObject.str(name: String) = get(name)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

    private fun answer(conn: WebSocket, message: String) {
        val packet = JsonParser.parseString(message).asJsonObject
        val id = packet.get("sessionId")?.asInt ?: 0
        val session = conn.getAttachment<JsonObject?>()
        when (packet.get("cmd")?.asInt) {
            27 -> {
                val config = packet.getAsJsonObject("body")?.getAsJsonObject("body")
                val signed = config != null && config.str("sign") == MD5.md5(
                    config.str("appKey") + config.str("encoding") + config.str("lang") +
                        config.str("salt") + config.str("securityKey"))
                when {
                    !signed -> reply(conn, 27, id, null, INVALID, "config missing or wrongly signed")
                    config!!.str("state") == "0" -> {
                        conn.setAttachment(config)
                        reply(conn, 27, id, config.str("lang"), 0, "started ${config.str("lang")} [${config.str("langList")}]")
                    }
                    session == null -> reply(conn, 27, id, config.str("lang"), INVALID, "no session to end")
                    else -> {
                        conn.setAttachment(null)
                        reply(conn, 27, id, session.str("lang"), 0, "ended")
                        reply(conn, 26, id, session.str("lang"), 0, "completed", completed = "1")
                    }
                }
            }
            26 -> {
                if (session == null) return reply(conn, 26, id, null, INVALID, "audio before a start config")
                val audio = Base64.getDecoder().decode(packet.getAsJsonObject("body")?.str("audiobuffer") ?: "")
                val lang = session.str("lang")
                val chinese = lang == "0" || lang == "2"
                val runs = describe(audio)
                if (runs.none { it.first }) return reply(conn, 26, id, lang, NO_SPEECH, "no speech")
                val words = runs.map { (tone, ms) ->
                    if (chinese) (if (tone) "声音" else "静音") + ms + "毫秒" else (if (tone) "tone " else "silence ") + ms + " ms"
                }
                val end = if (runs.last().first) "" else if (chinese) "。" else "."
                reply(conn, 26, id, lang, 0, "interim", if (chinese) "${audio.size}字节" else "${audio.size} bytes")
                reply(conn, 26, id, lang, 0, "final", words.joinToString(if (chinese) "，" else ", ") + end, isFinal = 1)
            }
            else -> reply(conn, packet.get("cmd")?.asInt ?: 0, id, null, INVALID, "unknown command")
        }
    }

    /** Runs of (tone?, ms) over the audio's 100 ms frames. */
    private fun describe(audio: ByteArray): List<Pair<Boolean, Int>> {
        val runs = ArrayList<Pair<Boolean, Int>>()
        for (start in audio.indices step FRAME) {
            val end = minOf(start + FRAME, audio.size) and 1.inv()
            val tone = Utils.volumeMeasure(audio.copyOfRange(start, end)) >= 40
            val ms = (end - start) / 32
            if (runs.lastOrNull()?.first == tone) runs[runs.size - 1] = tone to runs.last().second + ms else runs += tone to ms
        }
        return runs
    }

    private fun reply(conn: WebSocket, cmd: Int, id: Int, lang: String?, code: Int, msg: String,
                      transcript: String? = null, isFinal: Int = 0, completed: String = "0") {
        val response = JsonObject().apply {
            addProperty("code", code); addProperty("msg", msg); addProperty("messageId", id)
            addProperty("lang", lang); addProperty("transcript", transcript)
            addProperty("isFinal", isFinal); addProperty("completed", completed)
        }
        val body = JsonObject().apply { addProperty("content", response.toString()) }
        conn.send(JsonObject().apply {
            addProperty("cmd", cmd); addProperty("flags", 16); addProperty("sessionId", id); add("body", body)
        }.toString())
    }
}
