/*
 * Runs the two GG synthesizers over Robolectric's ShadowTextToSpeech. It reads the last engine
 * instance to see the text, queue mode, locale and output file each call produced, and records
 * callbacks as strings to check their order. GGFreeSynthesis speaks directly, while GGLocalTTS
 * with autoPlay off writes to a shared audio file. Errors from the engine, and calls made after
 * destroy, reach onError with their session.
 */
package com.fenrorex.ai.local.tts

import android.os.Looper
import android.speech.tts.TextToSpeech
import com.fenrorex.universal.common.Constant
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.ISynthesisCallback
import com.fenrorex.universal.speech.ITTSAudioCallback
import com.fenrorex.universal.speech.SynthesisData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class GoogleSynthesisTest {
    private val app = RuntimeEnvironment.getApplication()
    private val english = Language(3)
    private val events = ArrayList<String>()
    private val callback = object : ISynthesisCallback {
        override fun onStarted(session: Int) { events += "started $session" }
        override fun onFinished() { events += "finished" }
        override fun onError(session: Int, code: Int) { events += "error $session $code" }
    }
    private val audio = object : ITTSAudioCallback {
        override fun onTTSAudio(session: Int, state: Int, path: String) { events += "audio $session $state $path" }
    }

    /**
     * Refers to the most recently constructed TextToSpeech, so it must be called after the
     * synthesizer under test has been built.
     */
    private fun engine() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    @Test
    fun speaksFlushingAndQueues() {
        val tts = GGFreeSynthesis(app).callback(callback)
        assertTrue(tts.startSynthesis(SynthesisData("Good morning", english, 4)))
        assertEquals("Good morning", engine().lastSpokenText)
        // startSynthesis flushes whatever the engine had queued.
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine().queueMode)
        // Language 3 is spoken with Locale.US.
        assertEquals(Locale.US, engine().currentLanguage)
        assertTrue(tts.putSynthesis(SynthesisData("See you", english, 5)))
        // putSynthesis adds to the engine's queue instead of flushing it.
        assertEquals(TextToSpeech.QUEUE_ADD, engine().queueMode)
        // Both starts and finishes arrive only once the main looper runs; onFinished carries no
        // session.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("started 4", "started 5", "finished", "finished"), events)
        tts.destroy()
    }

    @Test
    fun synthesizesToTheSharedAudioFile() {
        val tts = GGLocalTTS(app).autoPlay(false).callback(callback).ttsAudioCallback(audio)
        // The result must be set before the call, since the engine reports it when writing the
        // file.
        engine().simulateSynthesizeToFileResult(TextToSpeech.SUCCESS) // the engine reports its progress
        assertTrue(tts.startSynthesis(SynthesisData("Good night", english, 6)))
        val path = Constant.PATH_SYNTHESIS_AUDIO
        assertEquals(File(path), engine().lastSynthesizeToFile)
        // The engine writes the spoken text into the target file, so its contents show what was
        // synthesized.
        assertEquals("Good night", File(path).readText().trim())
        // The audio callback gets the session, state 1 and the shared path between start and
        // finish, with no looper run needed.
        assertEquals(listOf("started 6", "audio 6 1 $path", "finished"), events)
        tts.destroy()
    }

    @Test
    fun engineErrorsReachTheCallback() {
        val tts = GGLocalTTS(app).autoPlay(false).callback(callback).ttsAudioCallback(audio)
        engine().simulateSynthesizeToFileResult(TextToSpeech.ERROR_SYNTHESIS)
        assertTrue(tts.putSynthesis(SynthesisData("Hi", english, 8)))
        // autoPlay returns the same object, so destroy can be chained.
        tts.autoPlay(true).destroy()
        assertFalse(tts.startSynthesis(SynthesisData("Hi", english, 9))) // the engine is shut down
        // The engine failure reports 5003; a start after destroy is refused with -1.
        assertEquals(listOf("error 8 5003", "error 9 -1"), events)
    }
}
