/*
 * Robolectric tests that drive the recognizers through the shadow SpeechRecognizer. Each test
 * starts recognition, inspects the latest recognizer intent, fires results or errors at it, and
 * checks what reached the shared callback and the stream volumes. Before each test, host() writes
 * a config with one language and sets three streams to distinct volumes, so muting shows as zeros
 * and restoring as the exact originals. After each test, settle() advances the main looper by one
 * second.
 */
package com.fenrorex.ai.local.asr

import android.content.ContextWrapper
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.IRecognitionCallback
import com.fenrorex.universal.speech.RecognitionResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GoogleRecognitionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val am = app.getSystemService(AudioManager::class.java)!!
    private val english = Language(3, Language.Engine("en-US", 21))
    /**
     * Filled by callback; JUnit makes a new instance per test, so each test starts with empty
     * lists.
     */
    private val results = ArrayList<RecognitionResult>()
    private val errors = ArrayList<Int>()
    private val callback = object : IRecognitionCallback {
        override fun onResult(result: RecognitionResult) { results += result }
        override fun onError(code: Int) { errors += code }
    }

    @Before
    fun host() {
        // Language id 0 maps to zh-CN, the language the reset pass is expected to use.
        File(app.filesDir, "universal_config.json").writeText(
            """{"languages":[{"id":0,"recognition":{"language":"zh-CN","provider":21}}]}""")
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0)
        am.setStreamVolume(AudioManager.STREAM_SYSTEM, 3, 0)
    }

    @After
    fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // pending volume restore

    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    /**
     * Texts and scores go into parallel arrays, so index i of one belongs to index i of the other.
     */
    private fun candidates(vararg scored: Pair<String, Float>) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, ArrayList(scored.map { it.first }))
        putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, scored.map { it.second }.toFloatArray())
    }

    private fun volumes() = listOf(AudioManager.STREAM_MUSIC, AudioManager.STREAM_NOTIFICATION,
        AudioManager.STREAM_SYSTEM).map { am.getStreamVolume(it) }

    @Test
    fun recognizesOnlineOneShortAudio() {
        // The first writeShortAudio starts a pass in en-US without preferring offline; the second
        // one, sent before any result, still yields a single result.
        val asr = GGFreeRecognize(app).callback(callback)
        asr.startRecognition(0, english)
        asr.writeShortAudio(1, 7, null)
        val intent = recognizer().lastRecognizerIntent
        assertEquals("en-US", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        assertFalse(intent.hasExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE))
        asr.writeShortAudio(3, 7, null)
        // The highest score wins, not the first candidate: "a hat" at 0.9 beats 0.3 and 0.5.
        recognizer().triggerOnResults(candidates("a cat" to 0.3f, "a hat" to 0.9f, "at" to 0.5f))
        val result = results.single()
        assertEquals("a hat", result.text)
        // The result carries the session given to writeShortAudio, 7, not the 0 passed to
        // startRecognition.
        assertEquals(7, result.session)
        assertSame(english, result.language)
        assertTrue(result.isFinal)
        asr.destroy()
    }

    @Test
    fun recognizesOfflineInStreamMode() {
        val asr = GGLocalASR(app).callback(callback)
        asr.startRecognition(1, english)
        val intent = recognizer().lastRecognizerIntent
        assertEquals("en-US", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // The local recognizer asks the platform to prefer offline recognition.
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false))
        recognizer().triggerOnResults(candidates("hello" to 0.8f))
        assertNotSame(intent, recognizer().lastRecognizerIntent) // listens again while recognizing
        assertTrue(results.single().isStream)
        assertFalse(results.single().isFinal)
        asr.destroy()
    }

    @Test
    fun resetEngineStartsOneMutedPassWhenTheModelFolderIsMissing() {
        var musicAtStart = -1
        // The pass reads the host's configuration right before it starts listening
        val host = object : ContextWrapper(app) {
            // Records the music volume at each getFilesDir call; the last call's value is kept.
            override fun getFilesDir(): File = super.getFilesDir().also { musicAtStart = am.getStreamVolume(AudioManager.STREAM_MUSIC) }
        }
        assertTrue(GGASRManager.resetEngine(host, false))
        // idle() runs only tasks already due, so the restore checked below happens without the
        // clock moving.
        shadowOf(Looper.getMainLooper()).idle()
        val intent = recognizer().lastRecognizerIntent
        assertEquals("zh-CN", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // The pass releases its recognizer once done.
        assertTrue(recognizer().isDestroyed)
        assertEquals(0, musicAtStart)
        assertEquals(listOf(7, 5, 3), volumes())
    }

    @Test
    fun noMatchListensAgainWhileRecognizingAndOtherErrorsReachOnError() {
        val asr = GGLocalASR(app).callback(callback)
        asr.startRecognition(1, english)
        asr.stopRecognition()
        recognizer().triggerOnResults(candidates("hi" to 0.9f))
        asr.startRecognition(1, english) // again at once, well within the 6 s reply wait of the stop
        val first = recognizer().lastRecognizerIntent
        // No match restarts listening and is not reported; the network error is reported with its
        // platform code.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertNotSame(first, recognizer().lastRecognizerIntent)
        assertEquals(emptyList<Int>(), errors)
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        assertEquals(listOf(SpeechRecognizer.ERROR_NETWORK), errors)
        asr.destroy()
    }

    @Test
    fun onlineRecognitionMutesTheStreamsAndRestoresThem500msAfter() {
        val asr = GGFreeRecognize(app).callback(callback)
        asr.startRecognition(1, english)
        // Online recognition mutes all three streams while it listens.
        assertEquals(listOf(0, 0, 0), volumes())
        recognizer().triggerOnResults(candidates("one" to 0.9f)) // next pass, still muted
        asr.stopRecognition()
        recognizer().triggerOnResults(candidates("two" to 0.9f))
        // The restore comes exactly 500 ms after the last result: the streams are still muted at
        // 499 ms and back to 7, 5, 3 at 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499))
        assertEquals(listOf(0, 0, 0), volumes())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(listOf(7, 5, 3), volumes())
        asr.destroy()
    }
}
