/*
 * Tests Memstick's backup of changed saves, its zip export and import, and which zip entries an
 * import accepts. The first test writes two games under PSP/SAVEDATA, backs them up into a folder
 * under the GameStore root, then moves them through a zip into a second stick. The second test
 * imports zips in three path layouts and checks which entries land. Both tests compare folders
 * through tree.
 */
package net.lanvovel.fruitbasket.storage

import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MemstickTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Flattens a folder to sorted "path=content" strings with forward slashes, so comparisons
     * don't depend on walk order or the platform's separator.
     */
    private fun tree(folder: File) = folder.walkTopDown().filter { it.isFile }
        .map { it.relativeTo(folder).invariantSeparatorsPath + "=" + it.readText() }.sorted().toList()

    @Test fun backsUpChangedSavesAndExports() {
        val stick = Memstick(GameStore(tmp.root).memstickFolder)
        val save = File(stick.folder, "PSP/SAVEDATA/GAME1/DATA.BIN").apply { parentFile.mkdirs(); writeText("one") }
        File(stick.folder, "PSP/SAVEDATA/GAME2/PARAM.SFO").apply { parentFile.mkdirs(); writeText("two") }
        // The first backup names every game in no fixed order, hence the sort; the next call, with
        // nothing changed, names none.
        assertEquals(listOf("GAME1", "GAME2"), stick.backUpChangedSaves().sorted())
        assertEquals(emptyList<String>(), stick.backUpChangedSaves())
        save.writeText("one more")
        // Pushing the timestamp a minute ahead makes GAME1 count as changed, so it alone is backed
        // up again, with its new text.
        save.setLastModified(System.currentTimeMillis() + 60_000)
        assertEquals(listOf("GAME1"), stick.backUpChangedSaves())
        assertEquals(listOf("PSP/SAVEDATA/GAME1/DATA.BIN=one more", "PSP/SAVEDATA/GAME2/PARAM.SFO=two"),
            tree(File(tmp.root, "Kumquat/ms0-backup")))

        // export returns its entry count, 2 for the two saves, and the zip bytes feed an import
        // into an unrelated folder.
        val zip = ByteArrayOutputStream().also { assertEquals(2, stick.export(it)) }.toByteArray()
        val copy = Memstick(File(tmp.root, "other/ms0"))
        assertEquals(2, copy.import { zip.inputStream() })
        assertEquals(tree(stick.folder), tree(copy.folder))
        assertEquals(2, copy.saveCount())
    }

    @Test fun importsEachLayoutAndRefusesPathsLeavingTheStick() {
        val stick = Memstick(File(tmp.root, "ms0"))
        val raw = zipOf("PSP/SAVEDATA/A/X" to "a".toByteArray(), "PSP/../../evil" to "e".toByteArray())
        // A PSP/ layout: only A/X is counted, and the entry whose path climbs out of the stick is
        // dropped.
        assertEquals(1, stick.import { raw.inputStream() })
        // A bare game folder is placed under PSP/SAVEDATA; the __MACOSX entry and the climbing
        // path are skipped, so the count is 1.
        val bare = zipOf("B/PARAM.SFO" to "b".toByteArray(), "__MACOSX/B/._PARAM.SFO" to "m".toByteArray(), "../../../evil" to "e".toByteArray())
        assertEquals(1, stick.import { bare.inputStream() })
        // An ms0/ prefix is stripped; "other" lies outside it and "ms0/../evil" climbs out, so
        // neither counts.
        val ms0 = zipOf("ms0/PSP/SAVEDATA/C/Y" to "c".toByteArray(), "ms0/../evil" to "e".toByteArray(), "other" to "o".toByteArray())
        assertEquals(1, stick.import { ms0.inputStream() })
        assertEquals(0, stick.import { zipOf("x.txt" to byteArrayOf(1)).inputStream() })
        assertEquals(listOf("PSP/SAVEDATA/A/X=a", "PSP/SAVEDATA/B/PARAM.SFO=b", "PSP/SAVEDATA/C/Y=c"), tree(stick.folder))
        // Nothing escaped the stick through any of the climbing paths.
        assertFalse(File(tmp.root, "evil").exists())
    }
}
