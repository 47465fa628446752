/*
 * Runs the library end to end inside a Robolectric test. It writes the host configuration, serves
 * a zipped English model from PackServer, and takes LocalManagerOld through listing packs,
 * checking for updates and downloading. It then binds an in-process translation service and
 * translates one phrase with MSLocalMT. Last, after DispatchServer starts, it streams a generated
 * PCM clip to WebsocketRecognition. Each stage waits in await, which idles the main looper so
 * callbacks posted there run, and polls the list or flag those callbacks set. main runs the class
 * through JUnitCore and exits with 1 when it is not successful.
 */
package com.fenrorex.example

import android.os.Looper
import com.fenrorex.ai.local.LConstant
import com.fenrorex.ai.local.entity.LocalPacket
import com.fenrorex.ai.local.entity.Packet
import com.fenrorex.ai.local.impl.ICallback
import com.fenrorex.ai.local.impl.LocalManagerOld
import com.fenrorex.ai.local.mt.MSLocalMT
import com.fenrorex.ai.local.util.ZipUtil
import com.fenrorex.ai.websocket.WebsocketRecognition
import com.fenrorex.standin.DispatchServer
import com.fenrorex.standin.PackServer
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.InterimRecognizeResult
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.speech.RecognizeConfig
import com.fenrorex.universal.utils.ConfigUtils
import com.microsoft.translator.service.app.TranslationServiceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import kotlin.math.PI
import kotlin.math.sin
import kotlin.system.exitProcess

/**
 * The host app's part, with Robolectric as the Android host: writes the host's configuration,
 * starts the stand-ins and calls the library, printing what comes back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class Example {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every write (onUpdate) and read (the await condition) goes through synchronized(updates), so
     * the callback and the polling loop see a consistent list.
     */
    private val updates = ArrayList<Int>()

    @Test
    fun run() {
        // The host's configuration: English, Japanese and Chinese, one offline pair
        File(app.filesDir, "universal_config.json").writeText(CONFIG)
        // The engines' folders as their installed apps keep them
        File(LConstant.localTHSTTPath).mkdirs()
        // The folder creation uses paths fixed by LConstant, so the folders land wherever that
        // class points, not under the app's own files folder.
        File(LConstant.EXDATA_PATH, LConstant.MS_MT_ID).mkdirs()

        // The pack server holds an English recognition model for the TH engine
        val model = File(app.cacheDir, "pack/en").apply { mkdirs() }
        File(model, "model.bin").writeText("an English model")
        val archive = File(app.cacheDir, "en.zip")
        // The whole model folder goes into one archive, and that archive is the file registered
        // with PackServer.
        ZipUtil.zip(model.path, archive.path)
        PackServer.start()
        // The first argument 3 matches the langId searched for below and English's id in CONFIG,
        // and 29 matches English's recognition provider there.
        PackServer.register(3, 0, 29, archive)

        val manager = LocalManagerOld(app)
        // onRefresh is left empty because the test polls getPacketList instead; onUpdate records
        // each state code so the update check can be awaited.
        manager.setCallback(object : ICallback {
            override fun onRefresh(packets: List<LocalPacket>?) {}
            override fun onUpdate(state: Int) { synchronized(updates) { updates.add(state) } }
            override fun onError(packet: Packet?, state: Int) = println("error $state: $packet")
        })
        // getPacketList can return null at first, so the test polls it; the !! on the next line
        // relies on this wait.
        await { manager.getPacketList() != null }
        println("Packs:")
        manager.getPacketList()!!.forEach { println("  language ${it.langId}: state ${it.state}, progress ${it.progress}%") }

        manager.checkUpdate()
        // checkUpdate reports through onUpdate, and updates[0] is the first code it delivered.
        await { synchronized(updates) { updates.isNotEmpty() } }
        val english = manager.getPacketList()!!.first { it.langId == 3 }
        println("Update check: code ${updates[0]}, English recognition pack at ${english.asrPacket!!.url}")

        manager.startDownload(english)
        // The wait polls the same object that was passed to startDownload, so it ends only when
        // the manager sets that instance's state to 4.
        await { english.state == 4 }
        println("Downloaded English: state ${english.state}, progress ${english.progress}%, installed " +
                File(LConstant.localTHSTTPath).list()!!.toList())
        manager.destroy()

        // Offline translation through the Translator app's service
        shadowOf(app).setComponentNameAndServiceForBindService(TranslationServiceStandIn.COMPONENT, TranslationServiceStandIn())
        val translator = MSLocalMT(app)
        shadowOf(Looper.getMainLooper()).idle()
        // 3 and 18 are English and Japanese in CONFIG, its one offline pair, and the call returns
        // a code that must be 0.
        val translation = translator.translate(1, "Good morning", 3, 18)
        println("Translation: code ${translation.code}, " + translation.results!!.joinToString { it.text.toString() })
        assertEquals(0, translation.code)
        translator.onDestroy()

        // Cloud recognition of a short clip (16 kHz mono 16-bit PCM: 300 ms of a 440 Hz tone)
        DispatchServer.start()
        val clip = File(app.cacheDir, "clip.pcm")
        // 300 ms at 16 kHz gives 4800 samples, and at 2 bytes each that is 9600 bytes. For
        // example, i = 9 gives sin(1.555) ≈ 0.9999, so sample 11998 = 0x2EDE is stored
        // little-endian as 0xDE then 0x2E. The amplitude 12000 stays inside the 16-bit range.
        clip.writeBytes(ByteArray(9600).also {
            for (i in 0 until 4800) {
                val sample = (sin(2 * PI * 440 * i / 16000) * 12000).toInt()
                it[2 * i] = sample.toByte()
                it[2 * i + 1] = (sample shr 8).toByte()
            }
        })
        // Only onFinished sets this flag, and the final await polls it.
        var finished = false
        val recognition = WebsocketRecognition(app)
        recognition.callback(object : IRecognitionCallback {
            override fun onInterimResult(result: InterimRecognizeResult) = println("Interim result: ${result.text}")
            override fun onResult(result: RecognitionResult) = println("Final result: ${result.text}")
            override fun onError(session: Int, code: Int) = println("Recognition error $code")
            override fun onFinished(session: Int) { finished = true }
        })
        Thread.sleep(1500) // the channel connects in the background
        // Language 3 is looked up in the configuration written at the start; if it is missing, the
        // !! fails the test here.
        recognition.startRecognition(RecognizeConfig(1, 2, ConfigUtils.getLanguage(app, 3)!!, clip.path))
        await { finished }
        println("Recognition finished")
        recognition.destroy()
    }

    /**
     * Polls condition until it holds, failing with "timed out" once 20 s have passed. Each pass
     * idles the main looper so queued callbacks run, then sleeps 20 ms, which allows roughly 1000
     * passes.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    companion object {
        const val CONFIG = """{"languages":[
 {"id":3,"recognition":{"language":"en-US","provider":29},"synthesis":{"language":"en-US","provider":21},"translate":{"language":"en","provider":22}},
 {"id":18,"recognition":{"language":"ja-JP","provider":29},"synthesis":{"language":"ja-JP","provider":21},"translate":{"language":"ja","provider":22}},
 {"id":0,"recognition":{"language":"zh-CN","provider":21},"synthesis":{"language":"zh-CN","provider":21},"translate":{"language":"zh-Hans","provider":22}}],
 "offline":[{"from":3,"to":18}]}"""
    }
}

/**
 * Lets the example run as a plain program. It prints each failure's trace and turns the overall
 * result into the exit status.
 */
fun main() {
    val result = JUnitCore.runClasses(Example::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
