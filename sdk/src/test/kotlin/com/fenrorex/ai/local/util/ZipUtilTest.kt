/*
 * Checks ZipUtil against a temporary folder. A folder holding a nested binary file and a text file
 * goes through zip and then unzip, and its files come back unchanged under a folder named en.
 * Unzip returns null for entries whose names climb out of the target, and writes nothing outside
 * it. Zip returns false and unzip returns null when their source or archive is missing.
 */
package com.fenrorex.ai.local.util

import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ZipUtilTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun zipsAFolderAndUnzipsItBack() {
        val src = tmp.newFolder("model")
        // The 10000 bytes cycle through 0..6, so the byte-for-byte comparison below catches
        // truncation or reordering. parentFile.mkdirs() creates am/ before the write.
        File(src, "am/final.mdl").apply { parentFile.mkdirs() }.writeBytes(ByteArray(10000) { (it % 7).toByte() })
        File(src, "conf.txt").writeText("rate=16000")
        // packs/ doesn't exist yet, yet zip must still succeed and leave a readable archive there.
        val archive = File(tmp.root, "packs/en.zip")
        assertTrue(ZipUtil.zip(src.path, archive.path))
        val dst = tmp.newFolder("dst")
        // The returned path is the extracted top folder, ending in a slash.
        assertEquals("${dst.path}/en/", ZipUtil.unzip(archive.path, dst.path))
        assertEquals("rate=16000", File(dst, "en/conf.txt").readText())
        assertArrayEquals(File(src, "am/final.mdl").readBytes(), File(dst, "en/am/final.mdl").readBytes())
    }

    @Test fun refusesEntriesOutsideTheTarget() {
        val dst = tmp.newFolder("dst")
        // The first name climbs out directly. The second hides the climb behind an en/ prefix and
        // is a directory entry.
        for (name in listOf("../evil.txt", "en/../../evil/")) {
            val archive = tmp.newFile()
            ZipOutputStream(archive.outputStream()).use {
                it.putNextEntry(ZipEntry("en/"))
                it.putNextEntry(ZipEntry(name))
                // Only file entries get data.
                if (!name.endsWith("/")) it.write("x".toByteArray())
            }
            assertNull(ZipUtil.unzip(archive.path, dst.path))
        }
        assertFalse(File(tmp.root, "evil.txt").exists())
        assertFalse(File(tmp.root, "evil").exists())
        // The legitimate en/ entry, listed before the bad one, is still extracted.
        assertTrue(File(dst, "en").isDirectory)
    }

    @Test fun missingSourceOrArchiveFails() {
        assertFalse(ZipUtil.zip("${tmp.root}/none", "${tmp.root}/none.zip"))
        // A failed zip leaves no archive behind.
        assertFalse(File(tmp.root, "none.zip").exists())
        assertNull(ZipUtil.unzip("${tmp.root}/none.zip", tmp.root.path))
    }
}
