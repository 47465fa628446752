/*
 * Drives LocalManagerOld end to end under Robolectric. Each test writes a language config and
 * registers zipped packs with PackServer. It then builds managers and waits on the callback's
 * records until downloads, pauses, updates, deletes or failures settle. Finally it checks the
 * manager's list, the PacketDB rows, the engine folders and the Range headers the server recorded.
 * Callbacks arrive on other threads and write into lists guarded by the test instance's lock,
 * which await also takes while polling. setUp must empty the engine and cache folders and rescan
 * before any manager exists, because LocalHelper's language lists and PacketManager's database
 * outlive a single test.
 */
package com.fenrorex.ai.local.impl

import android.app.Application
import android.content.Intent
import android.os.Looper
import com.fenrorex.ai.local.LConstant
import com.fenrorex.ai.local.db.PacketDB
import com.fenrorex.ai.local.entity.LocalPacket
import com.fenrorex.ai.local.entity.Packet
import com.fenrorex.ai.local.shell.LocalHelper
import com.fenrorex.standin.PackServer
import com.fenrorex.universal.utils.MD5
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Random
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class LocalManagerOldTest {
    private lateinit var app: Application
    /**
     * Every manager built through manager() is kept here so tearDown destroys it; a test that
     * destroys one itself removes it from the list first.
     */
    private val managers = ArrayList<LocalManagerOld>()
    /**
     * Codes passed to onUpdate, in arrival order. checkUpdate waits for a code to appear here, so
     * a test that checks twice for the same code clears the list between the checks.
     */
    private val updates = ArrayList<Int>()
    /**
     * Each failing part with its error code. Two failures may arrive in either order, so tests
     * await the size and then compare the entries without relying on order.
     */
    private val errors = ArrayList<Pair<Packet?, Int>>()
    private var refreshes = 0

    /**
     * The TH recognizer's model folder, which an English pack of type 0 and provider 29 unzips
     * into.
     */
    private val th = File(LConstant.localTHSTTPath)
    /**
     * The Translator app's data folder; installs under it expect it to exist.
     */
    private val msApp = File(LConstant.EXDATA_PATH, "com.microsoft.translator")
    /**
     * The folder where translation models such as vi.en land after install.
     */
    private val msModels = File(LConstant.MS_MT_DEST_PATH)

    /**
     * Each method takes the test instance's lock, the same lock await holds while checking, so a
     * condition never reads a list in the middle of a change. The trailing Unit gives each
     * expression body the Unit result the interface needs.
     */
    private val callback = object : ICallback {
        override fun onRefresh(packets: List<LocalPacket>?) = synchronized(this@LocalManagerOldTest) { refreshes++; Unit }
        override fun onUpdate(state: Int) = synchronized(this@LocalManagerOldTest) { updates.add(state); Unit }
        override fun onError(packet: Packet?, state: Int) = synchronized(this@LocalManagerOldTest) { errors.add(packet to state); Unit }
    }

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        PackServer.start()
        PackServer.reset()
        // PacketManager is a process-wide object that keeps its first database; each test has a new app
        PacketManager::class.java.getDeclaredField("mDatabase").apply { isAccessible = true }.set(PacketManager, null)
        // Removes folders left by an earlier test, so no part starts as installed and no archive
        // starts on disk.
        listOf(th, msApp, File(LConstant.OFFLINE_CACHE_PATH)).forEach { it.deleteRecursively() }
        th.mkdirs() // the TH recognizer's folder, as its installed app keeps it
        msApp.mkdirs() // the Translator app's folder
        // Language 3 pairs with 64, and 18 pairs with 3, so the manager lists 3, 64, 18 in that
        // order. Language 0 is defined in the config but left out until a test adds a pair naming
        // it.
        config(3 to 64, 18 to 3)
        rescan()
    }

    @After
    fun tearDown() {
        managers.forEach { it.destroy() }
        PacketManager.destroy()
    }

    /**
     * Passing true makes LocalHelper read the (type, provider) folders (0, 29), (1, 21) and (2,
     * 22) from disk again instead of answering from lists cached by an earlier test.
     */
    private fun rescan() = listOf(0 to 29, 1 to 21, 2 to 22).forEach { LocalHelper.getLocalLangIds(it.first, it.second, true) }

    /**
     * Each pair becomes one offline entry from first to second. All four language definitions are
     * always written, and 64 has only a translate entry.
     */
    private fun config(vararg pairs: Pair<Int, Int>) {
        val lang = mapOf(
            0 to """{"id":0,"recognition":{"language":"zh-CN","provider":29},"synthesis":{"language":"zh-CN","provider":21},"translate":{"language":"zh-Hans","provider":22}}""",
            3 to """{"id":3,"recognition":{"language":"en-US","provider":29},"synthesis":{"language":"en-US","provider":21},"translate":{"language":"en","provider":22}}""",
            18 to """{"id":18,"recognition":{"language":"ja-JP","provider":29},"synthesis":{"language":"ja-JP","provider":21},"translate":{"language":"ja","provider":22}}""",
            64 to """{"id":64,"translate":{"language":"vi","provider":22}}""")
        val offline = pairs.joinToString(",") { """{"from":${it.first},"to":${it.second}}""" }
        // The whole file is overwritten, so a later call must repeat any pairs it still wants, as
        // the broadcast test does.
        File(app.filesDir, "universal_config.json").writeText("""{"languages":[${lang.values.joinToString(",")}],"offline":[$offline]}""")
    }

    /** A pack archive: a model folder [root] holding [size] random bytes, zipped, held by the pack server. */
    private fun pack(langId: Int, type: Int, provider: Int, root: String, size: Int = 20000): File {
        // The temp archive outlives the test method, because the server serves it until the test
        // ends.
        val zip = File.createTempFile("pack", ".zip").apply { deleteOnExit() }
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("$root/"))
            out.putNextEntry(ZipEntry("$root/model.bin"))
            // Seeding the random bytes with the size makes packs of equal size byte-identical,
            // with the same MD5. Tests that need a changed pack therefore register a different
            // size. Random bytes hardly compress, so a 600_000-byte pack stays large enough to
            // pause partway through.
            out.write(ByteArray(size).also { Random(size.toLong()).nextBytes(it) })
            out.putNextEntry(ZipEntry("$root/conf/model.conf"))
            out.write("name=$root\n".toByteArray())
        }
        // Registration is keyed by language, type and provider; the checkUpdate test finds the
        // same key in the URL as "3_0_29".
        PackServer.register(langId, type, provider, zip)
        return zip
    }

    /**
     * getPacketList may still be null right after construction, so the helper waits for it before
     * any test reads the list.
     */
    private fun manager(): LocalManagerOld {
        val manager = LocalManagerOld(app)
        manager.setCallback(callback)
        managers.add(manager)
        await { manager.getPacketList() != null }
        return manager
    }

    /**
     * Picks the first list entry with that language id and throws if there is none.
     */
    private fun LocalManagerOld.lang(id: Int) = getPacketList()!!.first { it.langId == id }

    /**
     * Polls every 20 ms under the callback's lock and fails with "timed out" once the deadline
     * passes; the default is 20 seconds.
     */
    private fun await(seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!synchronized(this) { condition() }) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * checkUpdate must return true, and its outcome arrives later through onUpdate. The default
     * code 0 is what the successful checks in these tests wait for.
     */
    private fun checkUpdate(manager: LocalManagerOld, code: Int = 0) {
        assertTrue(manager.checkUpdate())
        await { updates.contains(code) }
    }

    /** Downloads and installs English (its TH recognizer part) and Vietnamese (its MT part). */
    private fun installEnglishAndVietnamese(): LocalManagerOld {
        // Only the Vietnamese pack is registered here; each caller registers the English pack (3,
        // 0, 29) before calling.
        pack(64, 2, 22, "vi.en")
        val manager = manager()
        checkUpdate(manager)
        manager.startDownload(manager.lang(3))
        manager.startDownload(manager.lang(64))
        // Waits for the whole English language to reach 4 and for Vietnamese's translation part
        // alone to reach 4.
        await { manager.lang(3).state == 4 && manager.lang(64).mtPacket!!.state == 4 }
        return manager
    }

    /** Starts a slow download of English and waits until more than [bytes] have arrived. */
    private fun startSlowly(bytes: Long): LocalManagerOld {
        // Delays each chunk by 40 ms so the download is still running when the test acts. Tests
        // set the delay back to 0 before resuming.
        PackServer.chunkDelayMs = 40
        val manager = manager()
        checkUpdate(manager)
        manager.startDownload(manager.lang(3))
        await { manager.lang(3).asrPacket!!.readBytes > bytes }
        return manager
    }

    /**
     * The pause is requested only after the threshold is passed, so the saved byte count ends
     * above bytes.
     */
    private fun startThenPause(bytes: Long) = startSlowly(bytes).apply { pauseDownload(lang(3)) }

    /**
     * A second PacketDB on the same app reads the rows the manager writes.
     */
    private val db by lazy { PacketDB(app) }
    /**
     * Throws if the manager never inserted a row for that language and type.
     */
    private fun row(langId: Int, type: Int) = db.query(langId, type)!!

    @Test
    fun listsOnePackPerConfiguredLanguage() {
        // A folder named en holding a model file is what the TH scan lists as English; the rescan
        // afterwards brings it into the cached list.
        File(th, "en/model.bin").apply { parentFile.mkdirs() }.writeText("en") // the TH app holds English
        rescan()
        val list = manager().getPacketList()!!
        // The order follows the offline pairs, 3 to 64 and then 18 to 3, with repeated ids
        // dropped.
        assertEquals(listOf(3, 64, 18), list.map { it.langId })
        val en = list[0]
        assertEquals(listOf(29, 21, 22), listOf(en.asrPacket!!, en.ttsPacket!!, en.mtPacket!!).map { it.provider })
        // With the recognizer model present, all three English parts read as state 4, and the
        // language shows progress 100.
        assertEquals(listOf(4, 4, 4), listOf(en.asrPacket!!, en.ttsPacket!!, en.mtPacket!!).map { it.state })
        assertEquals(100 to 4, en.progress to en.state)
        val ja = list[2]
        assertEquals(listOf(0, 0, 0), listOf(ja.asrPacket!!, ja.ttsPacket!!, ja.mtPacket!!).map { it.state })
        assertEquals(0 to 0, ja.progress to ja.state)
        assertEquals(0 to 0, list[1].progress to list[1].mtPacket!!.state)
        // the parts were inserted into the database, and a later manager reads the same rows
        assertEquals(3, db.query(18)!!.size)
        // A part's archive path is "<type>_<langId>" under its engine's cache path; for example,
        // Vietnamese translation gives 2_64.
        assertEquals(LConstant.MS_MT_CACHE_PATH + "/2_64", row(64, 2).filePath)
        // A later manager finds the existing row and reuses its id instead of inserting another
        // one.
        assertEquals(ja.mtPacket!!.id, manager().lang(18).mtPacket!!.id)
        // bytes read with no total known yet count no progress
        db.update(row(18, 0).apply { readBytes = 100 })
        assertEquals(0, manager().lang(18).progress)
    }

    @Test
    fun downloadInstallsEachMissingPart() {
        // The archive is kept so its length can be compared with the bytes read.
        val enZip = pack(3, 0, 29, "en")
        val manager = installEnglishAndVietnamese()
        assertTrue(errors.isEmpty())
        assertEquals(100, manager.lang(3).progress)
        assertTrue(File(th, "en/model.bin").isFile && File(th, "en/conf/model.conf").isFile)
        assertTrue(File(msModels, "vi.en/model.bin").isFile)
        // After install the row keeps state 4 and a read count equal to the full archive length.
        assertEquals(4 to enZip.length(), row(3, 0).let { it.state to it.readBytes })
        assertEquals(4, row(64, 2).state)
        assertFalse(File(row(3, 0).filePath).exists()) // the archive is removed once installed
        assertTrue(refreshes > 0)
        // English now appears in the TH recognizer's language list.
        assertEquals(listOf(3), LocalHelper.getLocalLangIds(0, 29, false))
        // the TH install is announced to the recognizer
        val update = shadowOf(app).broadcastIntents.single { it.action == LConstant.ACTION_PACKET_UPDATE }
        // single() also checks that exactly one such broadcast was sent; only English's TH part
        // needed installing.
        assertEquals(3, update.getIntExtra(LConstant.EXTRA_LANGID, -1))
    }

    @Test
    fun pauseStopsAndStartResumesFromSavedBytes() {
        // A 600_000-byte pack gives a download long enough to pause partway.
        val zip = pack(3, 0, 29, "en", 600_000)
        // A threshold of 0 pauses as soon as any bytes have arrived.
        val manager = startThenPause(0)
        val asr = manager.lang(3).asrPacket!!
        // Both the part and the language report 2 after the pause.
        assertEquals(2 to 2, asr.state to manager.lang(3).state)
        val saved = asr.readBytes
        // The saved count lies strictly between nothing and the whole archive.
        assertTrue(saved in 1 until zip.length())
        // The pause and its byte count are written to the database, not only kept in memory.
        assertEquals(2 to saved, row(3, 0).let { it.state to it.readBytes })
        PackServer.chunkDelayMs = 0
        manager.startDownload(manager.lang(3))
        await { manager.lang(3).state == 4 }
        // The resumed request asks only for the remainder; for example, 81920 saved bytes give
        // "bytes=81920-".
        assertEquals("bytes=$saved-", PackServer.ranges.last())
        assertTrue(File(th, "en/model.bin").isFile)
    }

    @Test
    fun aWholeArchiveIsInstalledWhateverStateItWasPausedIn() {
        val zip = pack(3, 0, 29, "en")
        val manager = manager()
        checkUpdate(manager)
        // the pause came after the last byte: the part is paused (2) with its whole archive on disk
        val asr = manager.lang(3).asrPacket!!
        // The archive is copied to the part's filePath, and its fields are set to match a pause
        // after the last byte.
        zip.copyTo(File(asr.filePath), true)
        asr.readBytes = zip.length()
        asr.state = 2
        val requests = PackServer.ranges.size
        manager.startDownload(manager.lang(3))
        await { manager.lang(3).state == 4 }
        // An unchanged count of recorded requests shows the install ran with no new download.
        assertEquals(requests, PackServer.ranges.size)
    }

    @Test
    fun checkUpdateSavesTheServersPackInfo() {
        val zip = pack(3, 0, 29, "en")
        val manager = manager()
        checkUpdate(manager)
        // The saved pack info appears in the list after a refresh, so the test also waits for one.
        await { refreshes > 0 }
        val asr = manager.lang(3).asrPacket!!
        assertEquals(PackServer.url("3_0_29"), asr.url)
        assertEquals(MD5.md5(zip), asr.md5)
        // Both the package size and the total bytes equal the archive's length.
        assertEquals(zip.length() to zip.length(), asr.packageSize to asr.totalBytes)
        assertEquals(listOf(asr.url, asr.md5), row(3, 0).let { listOf(it.url, it.md5) })
        assertNull(manager.lang(18).asrPacket!!.url) // the server holds no Japanese pack
        // a changed pack on the server replaces the saved one
        val newZip = pack(3, 0, 29, "en", 30000)
        // A 0 is already in updates from the first check, so without clearing it the wait would
        // return at once.
        updates.clear()
        checkUpdate(manager)
        assertEquals(MD5.md5(newZip), row(3, 0).md5)
        // The list entry also takes the new total, not only the database row.
        assertEquals(newZip.length(), manager.lang(3).asrPacket!!.totalBytes)
    }

    @Test
    fun updateFoundDuringADownloadStopsItAndTheNextStartFetchesTheNewPack() {
        pack(3, 0, 29, "en", 600_000)
        val manager = startSlowly(0)
        // The new 30000-byte pack has a different size and therefore a different MD5, so the check
        // sees a change.
        pack(3, 0, 29, "en", 30000)
        updates.clear()
        checkUpdate(manager)
        assertFalse(File(row(3, 0).filePath).exists()) // the old partial archive is gone
        PackServer.chunkDelayMs = 0
        manager.startDownload(manager.lang(3))
        await { manager.lang(3).state == 4 }
        // The last recorded range is empty rather than "bytes=N-", so the new download started
        // from the beginning.
        assertEquals("", PackServer.ranges.last())
        assertTrue(errors.isEmpty())
        // The installed model is the new pack's 30000 bytes, not the old partial one.
        assertEquals(30000L, File(th, "en/model.bin").length())
    }

    @Test
    fun deleteRemovesFilesAndResetsRows() {
        pack(3, 0, 29, "en")
        val manager = installEnglishAndVietnamese()
        // Resetting the count makes the wait below count only refreshes that come after the
        // deletes.
        refreshes = 0
        assertTrue(manager.deletePacket(3))
        assertTrue(manager.deletePacket(64))
        // the installs' last refreshes may still arrive, so the files' going is awaited as well
        await { refreshes >= 2 && !File(th, "en").exists() && !File(msModels, "vi.en").exists() }
        // All four rows go back to 0, including English's synthesis and translation rows.
        assertEquals(listOf(0, 0, 0, 0), listOf(row(3, 0), row(3, 1), row(3, 2), row(64, 2)).map { it.state })
        assertEquals(0L, row(3, 0).readBytes)
        assertEquals(0 to 0, manager.lang(3).let { it.state to it.progress })
    }

    @Test
    fun broadcastReloadsTheListAndDestroyUnregisters() {
        val manager = manager()
        assertEquals(3, manager.getPacketList()!!.size)
        // Adds the pair 0 to 3, which brings language 0 into the list.
        config(3 to 64, 18 to 3, 0 to 3)
        val change = Intent("com.fenrorex.universal.LocalLanguageChange")
        app.sendBroadcast(change)
        // Delivers the broadcast queued on the main looper; the reload that follows is awaited.
        shadowOf(Looper.getMainLooper()).idle()
        await { manager.getPacketList()!!.size == 4 && refreshes > 0 }
        assertEquals(listOf(3, 64, 18, 0), manager.getPacketList()!!.map { it.langId })
        // Removed from the list so tearDown does not destroy this manager a second time.
        managers.remove(manager)
        manager.destroy()
        // After destroy, no receiver remains registered for the language-change action.
        assertTrue(shadowOf(app).getReceiversForIntent(change).isEmpty())
    }

    @Test
    fun resumeAfterRestartStartsFromTheSavedBytesOrTheShorterFile() {
        pack(3, 0, 29, "en", 600_000)
        // A threshold of 16384 leaves enough saved bytes for the file to be cut to half of them.
        val first = startThenPause(16384)
        first.destroy()
        // Read from the database after the first manager is destroyed.
        val saved = row(3, 0).readBytes
        // a new manager (the app restarted) takes the saved bytes from the database
        val second = manager()
        assertEquals(saved, second.lang(3).asrPacket!!.readBytes)
        // the partial file lost its tail: the download resumes from what it still holds
        val shorter = saved / 2
        // For example, with 40000 bytes saved, the file is cut to 20000 while the row still says
        // 40000.
        java.io.RandomAccessFile(row(3, 0).filePath, "rw").use { it.setLength(shorter) }
        PackServer.chunkDelayMs = 0
        second.startDownload(second.lang(3))
        await { second.lang(3).state == 4 }
        // The resume starts from the file's shorter length, not from the count in the row.
        assertEquals("bytes=$shorter-", PackServer.ranges.last())
    }

    @Test
    fun wrongMd5Fails2004AndAMissingPackFails1007() {
        val zip = pack(3, 0, 29, "en")
        val viZip = pack(64, 2, 22, "vi.en")
        val manager = manager()
        checkUpdate(manager)
        // One extra byte changes the archive, so its MD5 no longer matches the one checkUpdate
        // saved.
        zip.writeBytes(zip.readBytes() + 1) // the server's pack changed after the check
        viZip.delete() // and this one is gone
        manager.startDownload(manager.lang(3))
        manager.startDownload(manager.lang(64))
        await { errors.size == 2 }
        // Keyed by language because the two errors can arrive in either order.
        val byLang = errors.associate { it.first!!.langId to it.second }
        assertEquals(mapOf(3 to 2004, 64 to 1007), byLang)
        assertEquals(0, manager.lang(3).asrPacket!!.state)
        assertFalse(File(row(3, 0).filePath).exists()) // the wrong archive is dropped
        assertFalse(File(th, "en").exists())
        // The missing pack leaves the Vietnamese part at 2 instead of resetting it to 0 as the MD5
        // failure does.
        assertEquals(2, manager.lang(64).mtPacket!!.state)
    }

    @Test
    fun failedInstallFails2004AndKeepsTheArchiveForALaterInstall() {
        th.deleteRecursively() // the TH recognizer is not installed
        pack(3, 0, 29, "en")
        pack(18, 1, 21, "ja-jp-x-htm") // Google's voice folder is a device path, not here
        val manager = manager()
        checkUpdate(manager)
        manager.startDownload(manager.lang(3))
        manager.startDownload(manager.lang(18))
        await { errors.size == 2 }
        // Sorted by part type, since the two failures can arrive in either order.
        assertEquals(listOf(0 to 2004, 1 to 2004), errors.map { it.first!!.type to it.second }.sortedBy { it.first })
        // The failed install does not create the recognizer's folder.
        assertFalse(th.exists())
        // the downloaded archive stays: once the recognizer is there, a new start installs it without a download
        th.mkdirs()
        // The request count is taken before the retry, so an install that needs no download leaves
        // it unchanged.
        val requests = PackServer.ranges.size
        manager.startDownload(manager.lang(3))
        await { manager.lang(3).state == 4 }
        assertTrue(File(th, "en/model.bin").isFile)
        assertEquals(requests, PackServer.ranges.size)
        // and a new manager finds the Japanese voice's archive ready to install
        assertEquals(3, manager().lang(18).ttsPacket!!.state)
    }

    @Test
    fun serverErrorCodeReachesOnUpdate() {
        pack(3, 0, 29, "en")
        // The server answers checks with code 5001; the manager passes it to onUpdate and saves no
        // URL.
        PackServer.code = 5001
        val manager = manager()
        checkUpdate(manager, 5001)
        assertNull(row(3, 0).url)
        assertNull(manager.lang(3).asrPacket!!.url)
    }
}
