/*
 * Exercises MSLocalMT against the service object Robolectric returns when the library binds the
 * Translator app's component. The config supplies a translate key, MSLocalMT(app) starts the bind,
 * and idling the main looper delivers the connection before any translate call. The service
 * records each language pair it is asked to initialize and can fail its next call with a chosen
 * code and message. The tests check the result fields, which failures lead to a fresh
 * initialization, and how a killed or disconnected service gets bound again.
 */
package com.fenrorex.ai.local.mt

import android.os.Looper
import com.microsoft.translator.service.app.TranslationServiceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MSLocalMTTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = TranslationServiceStandIn()

    @Before
    fun host() {
        File(app.filesDir, "universal_config.json").writeText("""{"keys":{"2":{"translate":{"key":"abc"}}}}""")
        // Makes any bind to the Translator component connect to this test's service object.
        shadowOf(app).setComponentNameAndServiceForBindService(TranslationServiceStandIn.COMPONENT, service)
    }

    /** The library binds the Translator app's service; the connection arrives when the main looper runs. */
    private fun boundTranslator() = MSLocalMT(app).also { idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each bind adds one connection, so the count equals the number of binds so far.
     */
    private fun binds() = shadowOf(app).boundServiceConnections.size

    @Test
    fun translatesOffline() {
        // Session 9, from language 0 to language 3.
        val result = boundTranslator().translate(9, "你好", 0, 3)
        assertEquals(0, result.code)
        assertEquals(9, result.session)
        // Language ids 0 and 3 become the translate codes zh-Hans and en.
        assertEquals("zh-Hans" to "en", result.from to result.to)
        // The service returns the source text prefixed with the target code in brackets.
        assertEquals(listOf("[en] 你好"), result.results!!.map { it.text })
    }

    @Test
    fun initializesEachPairOnce() {
        val mt = boundTranslator()
        mt.translate(1, "a", 0, 3)
        mt.translate(2, "b", 0, 3)
        mt.translate(3, "c", 3, 0)
        // Two 0-to-3 calls initialize zh-Hans>en once; 3 to 0 is a separate pair and gets its own
        // initialization.
        assertEquals(listOf("zh-Hans>en", "en>zh-Hans"), service.initCalls)
    }

    @Test
    fun errorCodesPassThroughAndOnlyServiceErrorsInitializeThePairAgain() {
        val mt = boundTranslator()
        mt.translate(1, "a", 0, 3)
        // After 500 and 101, the pair is initialized again by the time the next call succeeds;
        // after 403 it is not.
        for ((code, again) in listOf(500 to true, 101 to true, 403 to false)) {
            val before = service.initCalls.size
            service.failNext(code, "failure $code")
            val failed = mt.translate(2, "b", 0, 3)
            assertEquals(code to "failure $code", failed.code to failed.message)
            assertNull(failed.results)
            // The call after a failure succeeds, whatever the code was.
            assertEquals(0, mt.translate(3, "c", 0, 3).code)
            assertEquals("after $code", before + (if (again) 1 else 0), service.initCalls.size)
        }
        service.failNext(500, null) // a failure with no message
        // A missing message comes back as an empty string.
        assertEquals(500 to "", mt.translate(4, "d", 0, 3).let { it.code to it.message })
    }

    @Test
    fun notBoundGives501() {
        // The bind is refused, so translate answers 501 without reaching any service.
        shadowOf(app).declareComponentUnbindable(TranslationServiceStandIn.COMPONENT)
        val result = boundTranslator().translate(1, "a", 0, 3)
        assertEquals(501, result.code)
        assertNull(result.results)
    }

    @Test
    fun serviceDeathAndDisconnectBindAgain() {
        val mt = boundTranslator()
        mt.translate(1, "a", 0, 3)
        service.kill() // the app's process dies and starts anew without its engines
        idle()
        // The service's death leads to a second bind.
        assertEquals(2, binds())
        // The first call after the restart fails with 500 because the new process has no engines.
        // Like any 500, it makes the pair initialize again, so the next call returns text.
        assertEquals(500, mt.translate(2, "b", 0, 3).code)
        assertEquals(listOf("[en] c"), mt.translate(3, "c", 0, 3).results!!.map { it.text })
        shadowOf(app).boundServiceConnections.last().onServiceDisconnected(TranslationServiceStandIn.COMPONENT)
        idle()
        // A disconnect also binds again, bringing the total to three.
        assertEquals(3, binds())
        assertEquals(0, mt.translate(4, "d", 0, 3).code)
    }
}
