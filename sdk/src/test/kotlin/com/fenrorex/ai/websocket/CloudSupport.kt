/*
 * Shared helpers for the cloud recognition tests. cloudHost starts DispatchServer, which starts
 * SpeechServer, and writes a config mapping language ids 0, 2 and 3 to locales with provider 21.
 * tone and silence build 16 kHz 16-bit PCM. socketOf reads a channel's WebSocket client by
 * reflection. Events logs every callback as a "kind args" string that tests filter by kind and
 * poll with await.
 */
package com.fenrorex.ai.websocket

import android.os.Looper
import com.fenrorex.ai.websocket.entity.AudioResponse
import com.fenrorex.standin.DispatchServer
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.InterimRecognizeResult
import com.fenrorex.universal.speech.RecognitionResult
import org.java_websocket.client.WebSocketClient
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin

/**
 * The Robolectric application; cloudHost writes into its filesDir.
 */
val ctx get() = RuntimeEnvironment.getApplication()

/** Starts the stand-ins and writes the host app's configuration. */
fun cloudHost() {
    // start returns at once after its first call, so each test's @Before can call cloudHost.
    DispatchServer.start()
    File(ctx.filesDir, "universal_config.json").writeText(
        """{"languages":[{"id":0,"recognition":{"language":"zh-CN","provider":21}},
        {"id":2,"recognition":{"language":"zh-TW","provider":21}},{"id":3,"recognition":{"language":"en-US","provider":21}}]}""")
}

/**
 * Id 3 gives en-US and any other id gives zh-CN, so lang(2) carries zh-CN.
 */
fun lang(id: Int) = Language(id, Language.Engine(if (id == 3) "en-US" else "zh-CN", 21))

/** 16 kHz mono 16-bit PCM: a loud 440 Hz tone (about 78 dB) */
fun tone(ms: Int) = ByteArray(ms * 32).also {
    for (i in 0 until ms * 16) {
        // For example, i = 10 gives sin(1.728) ≈ 0.988, and times 12000 that is about 11850. The
        // low byte is stored first.
        val s = (sin(2 * PI * 440 * i / 16000) * 12000).toInt()
        it[2 * i] = s.toByte(); it[2 * i + 1] = (s shr 8).toByte()
    }
}

/**
 * All-zero samples, which the tests expect to be reported at volume 0.
 */
fun silence(ms: Int) = ByteArray(ms * 32)

/** The private socket of a channel, as a host can't see it. */
fun socketOf(channel: Any) =
    channel.javaClass.getDeclaredField("mClient").apply { isAccessible = true }.get(channel) as WebSocketClient?

/** Records what the library reports, both as an IRecognitionCallback and as a channel's ICallback. */
class Events : IRecognitionCallback, ICallback {
    // Copy-on-write, so the test thread can filter the log while callbacks append to it.
    val log = CopyOnWriteArrayList<String>()
    override fun onResult(result: RecognitionResult) { log += "result ${result.session} ${result.text}" }
    override fun onInterimResult(result: InterimRecognizeResult) { log += "interim ${result.session} ${result.text}" }
    // This logs under the same "interim" kind as onInterimResult, so tests see both in one list.
    override fun onInterimResults(session: Int, langId: Int, text: String?) { log += "interim $session $text" }
    override fun onBeginSpeech(session: Int) { log += "begin $session" }
    override fun onEndSpeech(session: Int) { log += "end $session" }
    override fun onVolume(session: Int, volume: Int) { log += "volume $session $volume" }
    override fun onError(session: Int, code: Int) { log += "error $session $code" }
    override fun onFinished(session: Int) { log += "finished $session" }
    override fun onReplyConfig(content: AudioResponse) { log += "config ${content.code} ${content.msg}" }
    override fun onDisconnected() { log += "disconnected" }
    override fun onConnected() { log += "connected" }

    // "result 20 tone 100 ms," yields "20 tone 100 ms,": the kind and its space are stripped.
    fun of(kind: String) = log.filter { it.startsWith("$kind ") }.map { it.substringAfter(' ') }

    /** Waits up to ms for cond, letting the main looper's clock follow. */
    fun await(ms: Long = 3000, cond: Events.() -> Boolean) {
        // The deadline is wall-clock time, because replies arrive on real socket threads.
        val end = System.currentTimeMillis() + ms
        while (!cond() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            // Advancing the paused main looper by 10 ms per pass lets delayed tasks posted there,
            // such as timeouts, come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        // cond is checked once more, so a condition met on the last pass still passes. The message
        // shows the whole log.
        assertTrue("not seen in time: $log", cond())
    }
}
