/*
 * Checks PacketUtils' lookups and refreshProgress, which folds a language's three parts into one
 * progress figure and one state. The part and lang helpers build packets with a total of 300 bytes
 * and a shared read count, for language 3 unless an id is given, so each expected progress follows
 * from simple shares.
 */
package com.fenrorex.ai.local.util

import com.fenrorex.ai.local.entity.LocalPacket
import com.fenrorex.ai.local.entity.Packet
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PacketUtilsTest {
    private fun part(type: Int, state: Int, read: Long = 0, total: Long = 0) =
            Packet().apply { this.type = type; this.state = state; readBytes = read; totalBytes = total; langId = 3 }

    /**
     * Each part gets a total of 300 bytes and the same read count; null leaves that part out.
     */
    private fun lang(asr: Int?, tts: Int?, mt: Int?, id: Int = 3, read: Long = 0) = LocalPacket(id, -1, 0,
            asr?.let { part(0, it, read, 300) }, tts?.let { part(1, it, read, 300) }, mt?.let { part(2, it, read, 300) })

    private fun state(p: LocalPacket) = PacketUtils.refreshProgress(p).let { listOf(it.progress, it.state) }

    @Test fun findsPartsMergesLanguagesAndComputesProgress() {
        val en = lang(4, 1, 0, read = 150)
        val packets = listOf(LocalPacket(0), en, LocalPacket(3))
        // The first entry with id 3 wins, so en is returned rather than the later LocalPacket(3).
        assertSame(en, PacketUtils.getLocalPacket(packets, 3))
        // A part is found by its language and type; type 5 matches nothing.
        assertSame(en.ttsPacket, PacketUtils.getPacket(packets, part(1, 0)))
        assertNull(PacketUtils.getPacket(packets, part(5, 0)))
        assertNull(PacketUtils.getLocalPacket(emptyList(), 3))
        val app = RuntimeEnvironment.getApplication()
        File(app.filesDir, "universal_config.json").writeText("""{"languages":[{"id":0},{"id":3},{"id":18}],
            "offline":[{"from":0,"to":3},{"from":18,"to":3},{"from":3,"to":0}]}""")
        // Ids come from the offline pairs in order of first appearance, here 0, 3 and then 18.
        assertEquals(listOf(0, 3, 18), PacketUtils.getSupportLanguages(app)!!.map { it.id })
        // 33 for the finished part, 16 for each half-read one; any part in state 1 makes it 1
        assertEquals(listOf(33 + 16 + 16, 1), state(en))
    }

    @Test fun stateFollowsTheParts() {
        assertEquals(listOf(100, 4), state(lang(4, 4, 4)))
        // Each part has read 150 of 300 bytes, half of its 33, which rounds down to 16; three such
        // parts give 48.
        assertEquals(listOf(16 * 3, 2), state(lang(2, 2, 2, read = 150)))
        // Two finished parts give 66, plus 16 for the half-read one, totalling 82.
        assertEquals(listOf(66 + 16, 2), state(lang(4, 2, 4, read = 150)))
        // A part in state 5 with nothing read adds no progress, and the language takes state 5.
        assertEquals(listOf(66, 5), state(lang(4, 4, 5)))
        assertEquals(listOf(0, 5), state(lang(5, 5, 5)))
        // a missing part gives no progress at all, nor do bytes read with no total known yet
        assertEquals(listOf(0, 0), state(lang(4, 4, null)))
        assertEquals(listOf(0, 1), state(LocalPacket(3, -1, 0, part(0, 1, 150), part(1, 1), part(2, 1))))
    }

    @Test fun language64NeedsOnlyItsTranslation() {
        assertEquals(listOf(100, 4), state(lang(null, null, 4, id = 64)))
        // A single half-read part gives 48, the same figure as three half-read parts for a full
        // language.
        assertEquals(listOf(16 * 3, 1), state(lang(null, null, 1, id = 64, read = 150)))
        assertEquals(listOf(0, 0), state(lang(null, null, null, id = 64)))
    }
}
