/*
 * Feeds files and a folder through app.pick, as the document picker would hand them over. It then
 * checks what lands in the library, in the files directory and in the import toast. Import
 * finishes asynchronously, so each test waits on launcher state with waitUntil before it asserts
 * on nodes.
 */
package net.lanvovel.fruitbasket.launcher

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import net.lanvovel.fruitbasket.core.Fruit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 3 and 4: files and a folder through the document picker into the library. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ImportTest {
    @get:Rule val app = App()

    /**
     * Builds an in-memory zip with one entry. use closes the ZipOutputStream first, so the zip is
     * complete before toByteArray reads the buffer.
     */
    private fun zip(name: String, bytes: ByteArray) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { it.putNextEntry(ZipEntry(name)); it.write(bytes) }
    }.toByteArray()

    @Test fun pickedFilesAreImportedToastedAndListed() {
        app.onNodeWithTag("firstRun.add").performClick()
        // The clock is held so the toast's three-second life can be stepped by hand below, rather
        // than running out during the wait.
        app.mainClock.autoAdvance = false
        // Four picks: two bare games, a zip holding Gamma.gb, and a text file that the import is
        // expected to skip.
        app.pick(folder("files",
            "Alpha.gba" to ByteArray(512), "Beta.nes" to ByteArray(256),
            "gamma.zip" to zip("Gamma.gb", ByteArray(1024)), "notes.txt" to "hi".toByteArray()))
        app.waitUntil(10_000) { app.launcher.importMessage != null }
        // The games list and the toast come in one main-thread post; after a full suite the
        // recomposition can take some frames, each settled, to follow it
        var frames = 0
        // Advances at most 60 frames and stops as soon as the toast node exists.
        while (app.onAllNodesWithTag("toast.import").fetchSemanticsNodes().isEmpty() && frames++ < 60) app.mainClock.advanceTimeByFrame()
        app.onNodeWithTag("toast.import").assertTextContains("Added 3 games · Skipped notes.txt")
        for (title in listOf("Alpha", "Beta", "Gamma")) app.onNodeWithTag("library.cover.$title").assertIsDisplayed()
        // Gamma.gb is unpacked from its zip into Olive/games with all 1024 bytes.
        assertEquals(1024L, File(filesDir, "Olive/games/Gamma.gb").length())
        // The toast goes after three seconds
        app.mainClock.advanceTimeBy(3_100)
        app.onNodeWithTag("toast.import").assertDoesNotExist()
    }

    @Test fun aPickedFolderBecomesAFigDisc() {
        app.onNodeWithTag("firstRun.fruit.fig").performScrollTo().performClick()
        app.onNodeWithTag("fruitLibrary.addFolder").performScrollTo().performClick()
        // A cue sheet names Moon.bin, and the bin holds four 2352-byte blocks to match the cue's
        // MODE2/2352 track. The whole folder becomes one game titled after the folder.
        app.pick(folder("Moon Disc",
            "Moon.cue" to "FILE \"Moon.bin\" BINARY\n  TRACK 01 MODE2/2352\n    INDEX 01 00:00:00\n".toByteArray(),
            "Moon.bin" to ByteArray(2352 * 4)))
        app.waitUntil(10_000) { app.launcher.games.isNotEmpty() }
        app.onNodeWithTag("fruitLibrary.cart.Moon Disc").assertIsDisplayed()
        assertEquals(listOf(Fruit.FIG), app.launcher.games.map { it.fruit })
        // Both files are copied into a folder named after the picked folder.
        assertEquals(setOf("Moon.cue", "Moon.bin"), File(filesDir, "Fig/games/Moon Disc").list()!!.toSet())
    }
}
