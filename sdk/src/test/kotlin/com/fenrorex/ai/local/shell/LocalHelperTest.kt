/*
 * Exercises LocalHelper, OfflineHelper and ShellUtil against real folders on the host. Model
 * folders are made in a temporary directory and pushed into the engine folders named by LConstant,
 * then listed, deleted or replaced. chmod, run through ProcessBuilder, makes one install step
 * fail. LocalHelper moves a model folder while OfflineHelper copies it. LocalHelper's per-engine
 * language lists are cached between calls, so tests pass true to rescan, or rely on an empty TH
 * list being scanned again.
 */
package com.fenrorex.ai.local.shell

import android.content.pm.PackageInfo
import com.fenrorex.ai.local.LConstant
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LocalHelperTest {
    @get:Rule val tmp = TemporaryFolder()

    /** A model folder as an unzipped pack leaves it. */
    private fun model(name: String, text: String = "model of $name"): String {
        // A nanoTime parent keeps two models with the same name apart while the folder itself
        // still carries that name.
        val dir = File(tmp.root, "${System.nanoTime()}/$name").apply { mkdirs() }
        File(dir, "model.bin").writeText(text)
        return dir.path
    }

    /** An engine folder, emptied; the MS one under the installed Translator app's folder. */
    private fun fresh(path: String) = File(path).apply { deleteRecursively(); mkdirs() }

    /**
     * Fails the test if the host command exits with anything but 0.
     */
    private fun sh(vararg command: String) = assertEquals(0, ProcessBuilder(*command).start().waitFor())

    @Test fun installsModelFoldersAndListsTheirLanguages() {
        val th = fresh(LConstant.localTHSTTPath)
        File(LConstant.YD_ASR_DEST_PATH).deleteRecursively()
        val ms = fresh(LConstant.MS_MT_DEST_PATH)
        val cn = model("cn")
        assertTrue(LocalHelper.pushToLocalTHASR(cn))
        assertEquals("model of cn", File(th, "cn/model.bin").readText())
        // LocalHelper moves the folder, so the source is gone afterwards.
        assertFalse(File(cn).exists())
        // The TH folder cn is listed as language 0.
        assertEquals(listOf(0), LocalHelper.getLocalLangIds(0, 29, false))
        assertTrue(LocalHelper.pushToLocalYDASR(model("en")))
        // The YD folder en is listed as language 3.
        assertEquals(listOf(3), LocalHelper.getLocalLangIds(0, 25, false))
        assertTrue(LocalHelper.pushToLocalMSMT(model("fr.en.v2")))
        assertTrue(File(ms, "fr.en.v2/model.bin").isFile)
        // The single translation folder fr.en.v2 lists as these seven ids, and hasLocalPacket then
        // finds 16 among them.
        assertEquals(listOf(3, 6, 4, 5, 7, 8, 16), LocalHelper.getLocalLangIds(2, 22, false))
        assertTrue(LocalHelper.hasLocalPacket(16, 2, 22))
        assertFalse(LocalHelper.hasLocalPacket(18, 0, 29))
        // Google's folders are under /data/data, missing here: nothing is installed there
        assertFalse(LocalHelper.pushToLocalGGASR(model("en-US")))
        // The missing destination is not created by the failed push.
        assertFalse(File(LConstant.GG_ASR_DEST_PATH).exists())
    }

    @Test fun offlineHelperCopiesIntoTheTranslatorFolder() {
        val ms = fresh(LConstant.MS_MT_DEST_PATH)
        val ja = model("ja.en.v1")
        assertTrue(OfflineHelper.pushToLocalMSMT(ja))
        // OfflineHelper copies, so the source folder is still there.
        assertTrue(File(ja, "model.bin").isFile)
        assertEquals("model of ja.en.v1", File(ms, "ja.en.v1/model.bin").readText())
        assertTrue(OfflineHelper.hasLocalPacket(18, 2, 22))
        // OfflineHelper has no list for type 0 with provider 21.
        assertNull(OfflineHelper.getLocalLangIds(0, 21))
    }

    @Test fun deletesOneLanguageFromEveryEngine() {
        val th = fresh(LConstant.localTHSTTPath)
        val yd = fresh(LConstant.YD_ASR_DEST_PATH)
        val ms = fresh(LConstant.MS_MT_DEST_PATH)
        listOf("cn", "en").forEach { File(th, it).mkdirs(); File(yd, it).mkdirs() }
        listOf("zh-Hans.en.v3", "fr.en.v2", "ja.en.v1").forEach { File(ms, it).mkdirs() }
        // Language 0 removes cn from TH and YD, and zh-Hans.en.v3 from the translation folder.
        assertTrue(LocalHelper.deletePacket(0))
        assertEquals(listOf("en"), th.list()!!.toList())
        assertEquals(listOf("en"), yd.list()!!.toList())
        assertEquals(setOf("fr.en.v2", "ja.en.v1"), ms.list()!!.toSet())
        assertEquals(listOf(3), LocalHelper.getLocalLangIds(0, 29, true))
        // TH and YD have no French model, so their folders keep the other languages'
        assertTrue(LocalHelper.deletePacket(16))
        assertEquals(listOf("en"), th.list()!!.toList())
        assertEquals(listOf("en"), yd.list()!!.toList())
        assertEquals(listOf("ja.en.v1"), ms.list()!!.toList())
    }

    @Test fun looksUpAppVersionsAndCachePaths() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.microsoft.translator"; versionName = "4.0.5"
        })
        assertEquals("4.0.5", LocalHelper.getAPPVersion(app, 2, 22))
        assertEquals("4.0.5", OfflineHelper.getAPPVersion(app, 2, 22))
        // For (0, 21), LocalHelper gives a fixed "V1.0.0" while OfflineHelper gives null.
        assertEquals("V1.0.0", LocalHelper.getAPPVersion(app, 0, 21))
        assertNull(OfflineHelper.getAPPVersion(app, 0, 21))
        assertEquals(LConstant.TH_ASR_CACHE_PATH, LocalHelper.getCachePathBy(0, 29))
        // OfflineHelper knows no cache path for the TH recognizer.
        assertNull(OfflineHelper.getCachePathBy(0, 29))
        // pm and am are the device's: without them the state is a failure, nothing more
        assertFalse(LocalHelper.cleanGGASRData())
        // The kill returns nothing; the test only requires that it does not throw.
        LocalHelper.killGGASR()
    }

    @Test fun reinstallReplacesTheOldFolder() {
        val th = fresh(LConstant.localTHSTTPath)
        val ms = fresh(LConstant.MS_MT_DEST_PATH)
        assertTrue(LocalHelper.pushToLocalTHASR(model("jp", "old")))
        assertTrue(LocalHelper.pushToLocalTHASR(model("jp", "new")))
        // A single model.bin with the new text shows the old folder was replaced, not that the new
        // one was put inside it.
        assertEquals(listOf("model.bin"), File(th, "jp").list()!!.toList())
        assertEquals("new", File(th, "jp/model.bin").readText())
        assertTrue(OfflineHelper.pushToLocalMSMT(model("it.en.v1", "old")))
        assertTrue(OfflineHelper.pushToLocalMSMT(model("it.en.v1", "new")))
        assertEquals(listOf("model.bin"), File(ms, "it.en.v1").list()!!.toList())
        assertEquals("new", File(ms, "it.en.v1/model.bin").readText())
    }

    @Test fun failedPropertyStepUndoesTheInstall() {
        val th = fresh(LConstant.localTHSTTPath)
        // a sticky bit without x lists as "T", which chmod's symbolic mode refuses
        File(th, "readme.txt").mkdirs()
        sh("chmod", "1754", "$th/readme.txt")
        // The install fails at that step, and the cn folder it had placed is removed again.
        assertFalse(LocalHelper.pushToLocalTHASR(model("cn")))
        assertFalse(File(th, "cn").exists())
        File(LConstant.EXDATA_PATH, "com.microsoft.translator").mkdirs()
        // The same mode on the Translator app's folder makes the translation push fail.
        sh("chmod", "1754", "${LConstant.EXDATA_PATH}/com.microsoft.translator")
        try {
            assertFalse(OfflineHelper.pushToLocalMSMT(model("ko.en.v1")))
        } finally {
            // Runs even if the assertion fails, so the mode does not carry over to later tests
            // that use this folder.
            sh("chmod", "755", "${LConstant.EXDATA_PATH}/com.microsoft.translator")
        }
    }

    @Test fun sizeIsReadFromDuInKilobytes() {
        val dir = File(tmp.root, "big").apply { mkdirs() }
        // 2 shl 20 is 2,097,152 bytes, which is 2048 KB; du counts whole blocks, so the range
        // leaves room above 2048.
        File(dir, "model.bin").writeBytes(ByteArray(2 shl 20) { it.toByte() })
        assertTrue(ShellUtil.getProbablySize(dir.path) in 2048..2200)
        // A path du cannot read gives -1.
        assertEquals(-1, ShellUtil.getProbablySize("${dir.path}/missing"))
        // a missing engine folder lists as null
        assertNull(ShellUtil.getFileList("${dir.path}/missing"))
    }

    @Test fun cachedListsRefreshOnRequestOrWhenEmpty() {
        val th = fresh(LConstant.localTHSTTPath)
        val ms = fresh(LConstant.MS_MT_DEST_PATH)
        File(th, "cn").mkdirs()
        assertTrue(LocalHelper.hasLocalPacket(0, 0, 29, true))
        File(th, "cn").delete()
        // Without a refresh, the cached list still holds cn after its folder is deleted.
        assertTrue(LocalHelper.hasLocalPacket(0, 0, 29))
        assertFalse(LocalHelper.hasLocalPacket(0, 0, 29, true))
        // an empty TH list is scanned again on the next call
        File(th, "en").mkdirs()
        // The TH list went empty after the refresh, so this call scans again and finds en without
        // being asked to.
        assertTrue(LocalHelper.hasLocalPacket(3, 0, 29))
        assertFalse(LocalHelper.hasLocalPacket(19, 2, 22, true))
        File(ms, "ko.en.v1").mkdirs()
        // The translation list is not scanned again when empty: ko.en.v1 is found only once a
        // refresh is requested.
        assertFalse(LocalHelper.hasLocalPacket(19, 2, 22))
        assertTrue(LocalHelper.hasLocalPacket(19, 2, 22, true))
    }
}
