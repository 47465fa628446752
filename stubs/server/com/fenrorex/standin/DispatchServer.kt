// Stand-in for the dispatch server (https://stt-api.example/websocket, on 127.0.0.3:443): GET /websocket answers
// the addresses of its speech servers as a comma-separated host:port list, here the wss listener of the speech
// stand-in (SpeechServer, port 443). Other paths get 404.
package com.fenrorex.standin

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread

object DispatchServer {
    private var running = false

    /** Starts the speech stand-in and this server, once. */
    @Synchronized
    fun start() {
        if (running) return
        SpeechServer.start()
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.3"), 443), 0)
        server.httpsConfigurator = HttpsConfigurator(standInTls())
        server.createContext("/websocket") { exchange ->
            val body = "${SpeechServer.HOST}:443".toByteArray()
            if (exchange.requestMethod == "GET") {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            } else {
                exchange.sendResponseHeaders(405, -1)
            }
            exchange.close()
        }
        // started from a daemon thread so that its dispatcher thread is a daemon too
        thread(isDaemon = true) { server.start() }.join()
        running = true
    }
}
