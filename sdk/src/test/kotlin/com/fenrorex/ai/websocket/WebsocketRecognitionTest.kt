/*
 * Drives WebsocketRecognition through the WSChannel singleton against SpeechServer, with a fresh
 * connection per test. It checks what reaches Events: volumes, interim and final results, begin
 * and end of speech, finished, and error codes. These are covered for mode 0 (streamed audio),
 * mode 1 (only speech sent) and mode 2 (a PCM file). It also covers AllotClient's address lookup,
 * final punctuation, losing a session on disconnect, and the 5015 timeout of an unanswered stop on
 * both channel types.
 */
package com.fenrorex.ai.websocket

import com.fenrorex.ai.websocket.entity.Config
import com.fenrorex.standin.SpeechServer
import com.fenrorex.universal.speech.RecognizeConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WebsocketRecognitionTest {
    private val ev = Events()
    private lateinit var rec: WebsocketRecognition

    /** A fresh channel for each test: construction connects in the background. */
    @Before
    fun connect() {
        // The config file and servers must exist before construction connects.
        cloudHost()
        WSChannel.get()?.disconnect()
        // Clearing the private static mInstance keeps the previous test's disconnected channel
        // from being reused.
        WSChannel::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        rec = WebsocketRecognition(ctx).callback(ev) as WebsocketRecognition
        ev.await { socketOf(WSChannel.get()!!)?.isOpen == true }
    }

    @After
    fun destroy() = rec.destroy()

    @Test
    fun mode0SendsAudioWithItsVolume() {
        rec.startRecognition(RecognizeConfig(10, 0, lang(3)))
        // This packet still yields volume 0 and an empty interim.
        rec.writeAudio(silence(100)) // the server's 10118 (no speech) is not reported
        rec.writeAudio(tone(200))
        ev.await { of("result").isNotEmpty() }
        rec.stopRecognition()
        ev.await { "finished 10" in log }
        assertEquals(listOf("10 0", "10 78"), ev.of("volume"))
        // The first interim is empty, from the silent packet. 6400 bytes is the 200 ms tone: 200 ×
        // 32.
        assertEquals(listOf("10 ", "10 6400 bytes", "10 tone 200 ms"), ev.of("interim"))
        assertEquals(listOf("10 tone 200 ms,"), ev.of("result"))
        assertEquals(listOf<String>(), ev.of("error"))
        // Begin and end of speech are reported once, although two packets were written.
        assertEquals(listOf("begin 10", "end 10"), ev.log.filter { it.startsWith("begin ") || it.startsWith("end ") })
    }

    @Test
    fun mode1SendsOnlySpeech() {
        rec.startRecognition(RecognizeConfig(11, 1, lang(3)))
        listOf(silence(100), tone(100), silence(1100)).forEach { rec.writeAudio(it) }
        ev.await { of("result").isNotEmpty() }
        rec.stopRecognition()
        ev.await { "finished 11" in log }
        // Only 3200 bytes, the 100 ms tone, reached the server; the silence around it was held
        // back.
        assertEquals(listOf("11 3200 bytes", "11 tone 100 ms"), ev.of("interim"))
        assertEquals(listOf("11 tone 100 ms,"), ev.of("result"))
        // Expected: two end reports for session 11, one when speech ends and one on the stop.
        assertEquals(listOf("11", "11"), ev.of("end")) // the end of speech, then the stop
    }

    @Test
    fun mode2SendsTheFileThenStops() {
        val file = File(ctx.cacheDir, "speech.pcm").apply { writeBytes(tone(300)) }
        rec.startRecognition(RecognizeConfig(12, 2, lang(3), file.path))
        ev.await { "finished 12" in log }
        // All three 100 ms frames are tone, so the server sends "tone 300 ms" with no end mark;
        // the period comes after the stop.
        assertEquals(listOf("12 tone 300 ms."), ev.of("result"))
    }

    @Test
    fun allotClientRetriesPlainHttpOverHttps() {
        // DispatchServer answers GET /websocket with the speech host and port 443.
        val address = listOf("${SpeechServer.HOST}:443")
        // A plain http address still gets the list, by retrying over https.
        assertEquals(address, AllotClient().getServerAddress("http://stt-api.example/websocket"))
        val client = AllotClient()
        assertEquals(listOf<String>(), client.getServerAddress("https://stt-api.example/nothing")) // 404, no retry
        // The earlier 404 doesn't stick to the client.
        assertEquals(address, client.getServerAddress("https://stt-api.example/websocket"))
    }

    @Test
    fun finalResultsEndInCommaWhileRecognizingAndPeriodAfterStop() {
        rec.startRecognition(RecognizeConfig(13, 0, lang(3)))
        rec.writeAudio(tone(100))
        ev.await { of("result").size == 1 }
        rec.writeAudio(tone(100) + silence(100)) // already ends in a period
        ev.await { of("result").size == 2 }
        rec.writeAudio(tone(200))
        rec.stopRecognition()
        ev.await { "finished 13" in log }
        // The first final gets a comma appended. The second already ends in the server's period,
        // which is kept. The last, after the stop, gets a period.
        assertEquals(listOf("13 tone 100 ms,", "13 tone 100 ms, silence 100 ms.", "13 tone 200 ms."), ev.of("result"))
    }

    @Test
    fun disconnectWhileRecognizingReports5008AndDropsTheSession() {
        rec.startRecognition(RecognizeConfig(14, 0, lang(3)))
        WSChannel.get()!!.disconnect()
        socketOf(WSChannel.get()!!)!!.closeBlocking() // onClose has run, to its last step: dropping the sessions
        // Session 14 gets both codes: 5008 and 1007.
        ev.await { "error 14 5008" in log && "error 14 1007" in log }
        WSChannel.get()!!.connect()
        ev.await { socketOf(WSChannel.get()!!)?.isOpen == true }
        rec.writeAudio(tone(100)) // session 14 is over: not sent
        rec.startRecognition(RecognizeConfig(15, 0, lang(3)))
        rec.writeAudio(tone(200))
        rec.stopRecognition()
        ev.await { "finished 15" in log }
        // Only session 15's audio was recognized.
        assertEquals(listOf("15 tone 200 ms."), ev.of("result"))
    }

    /** Both channels: a stop that gets no completed reply ends in 5015 after 6 s. */
    @Test
    fun stopWithoutReplyTimesOutWith5015() {
        val wwsEv = Events()
        val wws = WWSChannel(ctx, Config(22, 0, lang(3))).apply { iCallback = wwsEv; startRecognize() }
        wwsEv.await { "config 0 started 3 []" in log }
        // Closing the raw socket under the client breaks the connection without a close handshake.
        socketOf(wws)!!.socket.close() // the connection breaks: reported as 1007, the end config can't go out
        wwsEv.await { "error 22 1007" in log }
        wws.stopRecognize()

        // a start config that finds WSChannel's connection closed is lost; the server refuses audio and end config
        val wsEv = Events()
        // wsEv is attached before the disconnect so that "disconnected" is seen.
        WSChannel.get()!!.apply { iCallback = wsEv }.disconnect()
        socketOf(WSChannel.get()!!)!!.closeBlocking()
        wsEv.await { "disconnected" in log }
        // This start config is lost, and the channel reconnects in the background.
        rec.startRecognition(RecognizeConfig(16, 0, lang(3)))
        ev.await { socketOf(WSChannel.get()!!)?.isOpen == true }
        rec.writeAudio(tone(100))
        // The server answers with 9052 because no session was started on this connection.
        ev.await { "error 16 9052" in log }
        rec.stopRecognition()

        // 7000 ms covers the 6 s wait, and await advances the main looper so the timeout comes
        // due.
        ev.await(7000) { "error 16 5015" in log }
        // The WWSChannel stop was issued earlier, so its timeout falls within this second.
        wwsEv.await(1000) { "error 22 5015" in log }
        assertEquals(listOf("16 9052", "16 5015"), ev.of("error"))
        assertEquals(listOf("22 1007", "22 5015"), wwsEv.of("error"))
    }
}
