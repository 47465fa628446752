package com.fenrorex.ai.websocket

import android.os.Looper
import com.fenrorex.ai.websocket.entity.Config
import com.fenrorex.universal.entity.vad.VadConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WWSChannelTest {
    private val ev = Events()

    @Before
    fun host() = cloudHost()

    private fun channel(config: Config) = WWSChannel(ctx, config).apply { iCallback = ev; startRecognize() }

    @Test
    fun streamWithoutVadSendsAudioInOrderWithVolume() {
        val ch = channel(Config(20, 1, lang(3), listOf(3, 0)))
        listOf(100, 200, 300).forEach { ch.writeAudio(tone(it)) }
        ev.await { of("result").size == 3 }
        ch.stopRecognize()
        ev.await { "finished 20" in log }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) // past the config reply's 2 s wait
        assertEquals("0 started 3 [3,0]", ev.of("config").first())
        assertEquals(listOf("20 tone 100 ms,", "20 tone 200 ms,", "20 tone 300 ms,"), ev.of("result"))
        assertEquals(listOf("20 78", "20 78", "20 78"), ev.of("volume"))
        assertEquals(listOf("20"), ev.of("finished"))
        assertEquals(listOf<String>(), ev.of("error"))
    }

    @Test
    fun eachSessionOfAChannelFinishes() {
        val ch = channel(Config(23, 0, lang(3)))
        for (n in 1..2) {
            if (n == 2) ch.startRecognize()
            ch.writeAudio(tone(100))
            ev.await { of("result").size == n }
            ch.stopRecognize()
            ev.await { of("finished").size == n && log.count { it == "disconnected" } == n }
        }
        assertEquals(listOf<String>(), ev.of("error"))
    }

    @Test
    fun destroyDuringRecognitionFinishesOnTheServersReply() {
        val ch = channel(Config(24, 0, lang(3)))
        ch.writeAudio(tone(100))
        ev.await { of("result").size == 1 }
        ch.destroy()
        ev.await { "finished 24" in log && "disconnected" in log }
        assertEquals(listOf("24"), ev.of("finished"))
        assertFalse(socketOf(ch)!!.isOpen)
        assertEquals(listOf<String>(), ev.of("error"))
    }

    @Test
    fun streamWithVadSendsSpeechFromItsStartInTraditionalChinese() {
        val ch = channel(Config(21, 1, lang(2)).apply { vadConfig = VadConfig(true, 1, 500, 15) })
        listOf(silence(200), tone(100), silence(600)).forEach { ch.writeAudio(it) }
        // the VAD ends the utterance with an end config; the stop waits for its reply, or both end configs
        // go out together and the first one's completion closes the socket before the second is answered
        ev.await { of("result").isNotEmpty() && "config 0 ended" in log }
        ch.stopRecognize() // the server has no session left to complete
        ev.await { "config 9052 no session to end" in log }
        ev.await { "finished 21" in log } // the config reply's 2 s wait
        assertEquals(listOf("21"), ev.of("finished"))
        // the VAD's start sends the 200 ms before the speech too: two silent chunks (10118, not reported), then the tone
        assertEquals(listOf("21 聲音100毫秒,"), ev.of("result"))
        assertEquals(listOf("21 0", "21 78", "21 0"), ev.of("volume"))
        assertEquals(listOf<String>(), ev.of("error"))
    }
}
