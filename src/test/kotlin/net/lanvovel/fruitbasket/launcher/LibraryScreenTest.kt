/*
 * Runs the Library tab on a 411×891 dp screen over four games. Alpha was played a day ago and has
 * a 32-byte save and two state slots. Beta and Delta have never been played, and a Durian clone
 * set has no parent. Tests tap covers to open the game sheet, which leads to further sheets for
 * saves, removal and failure. Results are read from the nodes, Prefs, StateStore and the files
 * directory.
 */
package net.lanvovel.fruitbasket.launcher

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import java.time.Instant
import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.library.LibraryIndex
import net.lanvovel.fruitbasket.library.LibraryLayout
import net.lanvovel.fruitbasket.library.LibrarySort
import net.lanvovel.fruitbasket.storage.StateStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 5 to 8 and 10: browsing the library, a game's sheets, its menu, its saves, removing it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LibraryScreenTest {
    /**
     * A getter, so each use makes a new StateStore for Alpha's states under the same key a1 that
     * played gave it, and reads what is on disk.
     */
    private val states get() = StateStore(filesDir, Fruit.STRAWBERRY, "a1")

    @get:Rule val app = App {
        val alpha = game(Fruit.STRAWBERRY, "Alpha.gba")
        // Played a day ago, Alpha is the game the continue banner offers in
        // browseChipsFindContinueAndSort.
        played(alpha, "a1", Instant.now().minusSeconds(86_400))
        alpha.saveFile.writeBytes(ByteArray(32))
        // Together with the save file, these two slots give the Saves · 3 count on Alpha's sheet.
        states.write(ByteArray(100), null, 1)
        states.write(ByteArray(100), null, 2)
        game(Fruit.CRABAPPLE, "Beta.nes")
        game(Fruit.STRAWBERRY, "Delta.gba")
        // A Durian clone set (a program, no graphics) whose parent set is missing
        game(Fruit.DURIAN, "lunac.zip", ByteArrayOutputStream().also { b ->
            ZipOutputStream(b).use { it.putNextEntry(ZipEntry("lunac.p1")); it.write(ByteArray(16)) }
        }.toByteArray())
    }

    @Test fun browseChipsFindContinueAndSort() {
        // The Strawberry chip counts Alpha and Delta.
        app.onNodeWithTag("library.chip.Strawberry").assertTextContains("2")
        app.onNodeWithTag("library.continue").assertTextContains("ALPHA", substring = true)
        app.onNodeWithTag("library.chip.Crabapple").performClick()
        app.onNodeWithTag("library.cover.Beta").assertIsDisplayed()
        app.onNodeWithTag("library.cover.Alpha").assertDoesNotExist()
        app.onNodeWithTag("library.chip.All").performClick()

        app.onNodeWithTag("library.find").performClick()
        // "del" keeps Delta and drops Alpha, and while searching the continue banner is hidden.
        app.onNodeWithTag("library.search").performTextInput("del")
        app.onNodeWithTag("library.cover.Delta").assertIsDisplayed()
        app.onNodeWithTag("library.cover.Alpha").assertDoesNotExist()
        app.onNodeWithTag("library.continue").assertDoesNotExist()
        // Tapping find again ends the search before sorting.
        app.onNodeWithTag("library.find").performClick()

        app.onNodeWithTag("library.sortLink").performClick()
        app.onNodeWithTag("sort.title").performClick()
        app.onNodeWithText("List").performClick()
        // The Show button counts all four games, the clone included.
        app.onNodeWithTag("sort.show").assertTextContains("Show 4 games")
        app.onNodeWithTag("sort.show").performClick()
        app.onNodeWithTag("sheet.sort").assertDoesNotExist()
        assertEquals(LibrarySort.TITLE, app.prefs.sort)
        assertEquals(LibraryLayout.LIST, app.prefs.layout)
        // The list layout shows rows tagged library.row instead of covers.
        app.onNodeWithTag("library.row.Beta").assertIsDisplayed()
    }

    @Test fun detailsSheetShowsTheGameAndLinksToItsFruit() {
        app.onNodeWithTag("library.cover.Alpha").performClick()
        app.onNodeWithTag("sheet.game").assertIsDisplayed()
        app.onNodeWithText("GBA · STRAWBERRY").assertIsDisplayed()
        app.onNodeWithTag("game.continue").assertTextContains("Continue")
        app.onNodeWithTag("game.saves").assertTextContains("Saves · 3")
        // The fruit link closes the game sheet and opens Strawberry's own screen.
        app.onNodeWithTag("game.openLibrary").performClick()
        app.onNodeWithTag("sheet.game").assertDoesNotExist()
        app.onNodeWithTag("fruitLibrary.strawberry").assertIsDisplayed()
        // A game never started has no state slots yet
        app.back()
        app.onNodeWithTag("library.cover.Delta").performClick()
        app.onNodeWithTag("game.continue").assertTextContains("Play")
        app.onNodeWithText("Saves · 0").assertIsDisplayed()
        // Play starts the game and closes the sheets
        app.onNodeWithTag("game.continue").performClick()
        assertEquals("Delta", app.launcher.playing?.game?.title)
        app.waitForIdle()
        // quit runs on the UI thread. Afterwards the sheet is gone, and Delta, now the last
        // played, leads the continue banner.
        app.runOnUiThread { app.launcher.quit() }
        app.onNodeWithTag("sheet.game").assertDoesNotExist()
        app.onNodeWithTag("library.continue").assertTextContains("DELTA", substring = true)
    }

    @Test fun aCloneWithoutItsParentSaysSoAndFailsToStart() {
        app.onNodeWithTag("library.cover.lunac").performScrollTo().performClick()
        // The sheet warns before play, naming luna and the folder it is looked for in.
        app.onNodeWithTag("game.needsParent").assertTextContains("Needs luna in Durian/games")
        app.onNodeWithTag("game.continue").performClick()
        // Starting anyway shows the failure sheet and leaves playing null.
        app.onNodeWithTag("sheet.failure").assertIsDisplayed()
        assertNull(app.launcher.playing)
        app.onNodeWithTag("failure.ok").performClick()
        app.onNodeWithTag("sheet.failure").assertDoesNotExist()
    }

    @Test fun longPressMenuLeadsToRemove() {
        // A long press opens the game menu, not the details sheet.
        app.onNodeWithTag("library.cover.Beta").performTouchInput { longClick() }
        app.onNodeWithTag("menu.play").assertIsDisplayed()
        app.onNodeWithTag("menu.remove").performClick()
        app.onNodeWithTag("sheet.remove").assertIsDisplayed()
        // Cancel closes the remove sheet and leaves Beta.nes on disk.
        app.onNodeWithTag("remove.cancel").performClick()
        app.onNodeWithTag("sheet.remove").assertDoesNotExist()
        assertTrue(File(filesDir, "Crabapple/games/Beta.nes").isFile)
    }

    @Test fun savesSheetDeletesAState() {
        app.onNodeWithTag("library.cover.Alpha").performClick()
        app.onNodeWithTag("game.saves").performClick()
        app.onNodeWithTag("sheet.saves").assertIsDisplayed()
        app.onNodeWithText("Alpha.sav, beside the game").assertIsDisplayed()
        // The Saves heading, matched case-insensitively in the unmerged tree inside sheet.saves,
        // must reach a contrast above 4.5.
        assertTrue(contrast(app.activity, app.onNode(hasText("Saves", ignoreCase = true) and hasAnyAncestor(hasTestTag("sheet.saves")), useUnmergedTree = true)) > 4.5)
        // A long press on slot 1 shows its delete action. Only that slot is removed, and slot 2
        // stays.
        app.onNodeWithTag("saves.slot.1").performTouchInput { longClick() }
        app.onNodeWithTag("saves.delete.1").performClick()
        assertNull(states.info(1))
        assertTrue(states.info(2) != null)
    }

    @Test fun removeWithSavesDeletesFileSavesStatesAndRecord() {
        app.onNodeWithTag("library.cover.Alpha").performClick()
        app.onNodeWithTag("game.remove").performClick()
        // Ticking alsoSaves makes the removal take the save file and the state folder as well.
        app.onNodeWithTag("remove.alsoSaves").performClick()
        app.onNodeWithTag("remove.confirm").performClick()
        app.onNodeWithTag("sheet.game").assertDoesNotExist()
        app.onNodeWithTag("library.cover.Alpha").assertDoesNotExist()
        // The game file, the save beside it and Alpha's state folder must all be gone, and the
        // index record too.
        val gone = listOf("Strawberry/games/Alpha.gba", "Strawberry/games/Alpha.sav", "States/Strawberry/a1")
        for (path in gone) assertFalse(path, File(filesDir, path).exists())
        assertNull(LibraryIndex(File(filesDir, "Library")).records["Strawberry/games/Alpha.gba"])
    }
}
