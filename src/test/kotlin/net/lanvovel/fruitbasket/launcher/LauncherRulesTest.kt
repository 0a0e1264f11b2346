/*
 * Exercises LauncherUi and GameLauncher directly, without a Compose screen, under Robolectric.
 * Each call to launcher() builds a new GameLauncher over the same files directory, library index
 * and Prefs. A result that still holds through a fresh launcher is therefore read from what
 * earlier calls stored, not from one launcher's memory.
 */
package net.lanvovel.fruitbasket.launcher

import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.library.LibraryIndex
import net.lanvovel.fruitbasket.storage.GameStore
import net.lanvovel.fruitbasket.storage.PickedFile
import net.lanvovel.fruitbasket.storage.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The launcher's own rules: back's order, what removal keeps, states, Durian parents, the import toast. */
@RunWith(RobolectricTestRunner::class)
class LauncherRulesTest {
    /**
     * Each call reads the game store, the index under Library and Prefs afresh.
     */
    private fun launcher() = GameLauncher(GameStore(filesDir), LibraryIndex(File(filesDir, "Library")),
        Prefs(RuntimeEnvironment.getApplication()), null)

    @Test fun backUnwindsSheetsNewestFirstThenTheActiveTabsStack() {
        val ui = LauncherUi()
        val game = game(Fruit.KIWI, "Kiwi.pce")
        ui.tab = LauncherTab.BASKET
        ui.pushFruit(Fruit.KIWI)
        ui.present(LauncherSheet.Sort)
        ui.present(LauncherSheet.GameDetails(game))
        // The newest sheet, GameDetails, closes first, leaving only Sort.
        assertTrue(ui.back())
        assertEquals(listOf(LauncherSheet.Sort), ui.sheets.toList())
        assertTrue(ui.back())
        // The third back pops Kiwi off the Basket stack. The fourth finds nothing left and returns
        // false.
        assertTrue(ui.back())
        assertTrue(ui.basketStack.isEmpty() && ui.libraryStack.isEmpty())
        assertFalse(ui.back())
        ui.tab = LauncherTab.SETTINGS
        ui.showingLicences = true
        // On the Settings tab, one back closes the licences page, and the next back returns false.
        assertTrue(ui.back())
        assertFalse(ui.back())
        // A fruit link from a sheet drops every sheet and opens the fruit in the Library
        ui.present(LauncherSheet.Saves(game))
        ui.openFruitLibrary(Fruit.FIG)
        assertEquals(listOf(LauncherTab.LIBRARY, Fruit.FIG), listOf(ui.tab, ui.libraryStack.single()))
        assertTrue(ui.sheets.isEmpty())
    }

    @Test fun removeKeepsSavesUnlessAskedAndStatesWaitForAFirstStart() {
        val game = game(Fruit.STRAWBERRY, "Alpha.gba")
        game.saveFile.writeBytes(ByteArray(8))
        // Before the game has been played, it has no state store.
        assertNull(launcher().states(game))
        played(game, "a1")
        val states = launcher().states(game)!!
        // Writes 10 bytes into slot 1.
        states.write(ByteArray(10), null, 1)
        // With alsoSaves false, the game file and its index record go, while the save file and
        // state slot 1 stay.
        launcher().remove(game, alsoSaves = false)
        assertFalse(game.file.exists())
        assertTrue(game.saveFile.isFile && states.info(1) != null)
        assertNull(LibraryIndex(File(filesDir, "Library")).records[game.relativePath])
    }

    @Test fun durianCloneNeedsItsParentSet() {
        fun set(name: String, vararg entries: String) = ByteArrayOutputStream().also { b ->
            ZipOutputStream(b).use { z -> entries.forEach { z.putNextEntry(ZipEntry(it)); z.write(ByteArray(16)) } }
        }.toByteArray()
        val clone = game(Fruit.DURIAN, "moonc.zip", set("moonc", "moonc.p1"))
        // The clone set moonc is expected to report moon as its missing parent.
        assertEquals("moon", launcher().durianMissingParent(clone))
        // Play boots the clone with <parent>.zip beside it, and nothing else
        game(Fruit.DURIAN, "MOON.neo")
        // MOON.neo, though named alike, leaves the parent missing. Adding moon.zip clears it.
        assertEquals("moon", launcher().durianMissingParent(clone))
        game(Fruit.DURIAN, "moon.zip", set("moon", "moon.p1", "moon.c1"))
        assertNull(launcher().durianMissingParent(clone))
        // A Kiwi game reports no parent.
        assertNull(launcher().durianMissingParent(game(Fruit.KIWI, "Kiwi.pce")))
    }

    @Test fun importToastSaysWhatWasSkippedAndWhy() {
        val l = launcher()
        l.import(listOf(
            PickedFile("notes.txt") { "hi".byteInputStream() },
            PickedFile("Gone.gba") { throw java.io.IOException("unreadable") },
        ))
        // importMessage is set through a main-looper post, so the test sleeps briefly and idles
        // the looper until the message appears.
        while (l.importMessage == null) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        // Both the unsupported file and the file whose stream threw are named in pick order, and
        // no game is added.
        assertEquals("Skipped notes.txt, Gone.gba", l.importMessage)
        assertTrue(l.games.isEmpty())
    }
}
