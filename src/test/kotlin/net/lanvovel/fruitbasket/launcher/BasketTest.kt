/*
 * Drives the Basket tab and a fruit's own screen through Compose test tags on a 411×891 dp screen.
 * The App rule sets up one Strawberry game and two Olive games before each test. Each test starts
 * from the Basket tab and walks into a fruit screen or the search field. It then checks both the
 * visible nodes and the stored preferences, so the tags used here must match the ones the screens
 * set.
 */
package net.lanvovel.fruitbasket.launcher

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import net.lanvovel.fruitbasket.core.Fruit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 11 and 12: a fruit's own screen and the Basket. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BasketTest {
    @get:Rule val app = App {
        game(Fruit.STRAWBERRY, "Alpha.gba")
        // Mono and Tint have the same size and differ only in one header byte.
        // oliveScreenFiltersByColour relies on Tint being sorted under the Color chip and Mono
        // under the Game Boy chip.
        game(Fruit.OLIVE, "Mono.gb", ByteArray(0x150))
        game(Fruit.OLIVE, "Tint.gbc", ByteArray(0x150).also { it[0x143] = 0x80.toByte() })
    }

    @Test fun oliveScreenFiltersByColour() {
        app.onNodeWithTag("tab.basket").performClick()
        app.onNodeWithTag("basket.fruit.olive").performScrollTo().performClick()
        // The subtitle counts both Olive cartridges and names the folder they sit in.
        app.onNodeWithTag("fruitLibrary.subtitle").assertTextContains("2 cartridges · Olive/games")
        // The Color chip's label carries its count, 1 for Tint alone, and is checked before the
        // chip is tapped to filter.
        app.onNodeWithTag("fruitLibrary.chip.Color").assertTextContains("1").performClick()
        app.onNodeWithTag("fruitLibrary.cart.Tint").assertIsDisplayed()
        app.onNodeWithTag("fruitLibrary.cart.Mono").assertDoesNotExist()
        app.onNodeWithTag("fruitLibrary.chip.Game Boy").performClick()
        app.onNodeWithTag("fruitLibrary.cart.Mono").assertIsDisplayed()
        app.onNodeWithTag("fruitLibrary.cart.Tint").assertDoesNotExist()
        app.onNodeWithTag("fruitLibrary.continue").assertTextContains("Play")
    }

    @Test fun aFruitScreenReadsOnItsShelfFilledAndEmpty() {
        app.onNodeWithTag("tab.basket").performClick()
        app.onNodeWithTag("basket.fruit.olive").performScrollTo().performClick()
        val saves = app.onNodeWithText("Battery saves sit beside", substring = true, useUnmergedTree = true)
        // The hint text and the add button must each reach a contrast above 4.5. performScrollTo
        // brings each node on screen before contrast measures it.
        for (node in listOf(saves, app.onNodeWithTag("fruitLibrary.add"))) assertTrue(contrast(app.activity, node.performScrollTo()) > 4.5)
        app.back()
        // Fig has no games in this setup, so this is the empty shelf. Its addFolder button gets
        // the same contrast check.
        app.onNodeWithTag("basket.fruit.fig").performScrollTo().performClick()
        assertTrue(contrast(app.activity, app.onNodeWithTag("fruitLibrary.addFolder").performScrollTo()) > 4.5)
    }

    @Test fun basketSearchesHidesAFruitAndShowsTheGrowingPatch() {
        app.onNodeWithTag("tab.basket").performClick()
        // Case and accents are folded, a leading dot dropped
        app.onNodeWithTag("basket.search").performTextInput("MANGOSTÉEN")
        // A query that matches a fruit still growing shows that fruit's growing tile, while fruits
        // that don't match, such as Olive, are left out.
        app.onNodeWithTag("basket.growing.Mangosteen").assertIsDisplayed()
        app.onNodeWithTag("basket.fruit.olive").assertDoesNotExist()
        app.onNodeWithTag("basket.search").performTextClearance()
        // The expected result is that Olive stays in the list and Strawberry, whose only game is
        // Alpha.gba, goes.
        app.onNodeWithTag("basket.search").performTextInput(".GBC")
        app.onNodeWithTag("basket.fruit.olive").assertIsDisplayed()
        app.onNodeWithTag("basket.fruit.strawberry").assertDoesNotExist()
        app.onNodeWithTag("basket.search").performTextClearance()

        // Hiding Strawberry turns its switch off and leaves exactly that one fruit in
        // hiddenFruits.
        app.onNodeWithTag("basket.show.strawberry").performScrollTo().performClick()
        app.onNodeWithTag("basket.show.strawberry").assertIsOff()
        assertEquals(setOf(Fruit.STRAWBERRY), app.prefs.hiddenFruits)
        app.onNodeWithTag("basket.growing.Mangosteen").performScrollTo().performClick()
        app.onNodeWithTag("basket.growingInfo").assertTextContains("Mangosteen is still growing", substring = true)

        // The hidden fruit is gone from the Library too: no Strawberry chip and no Alpha cover.
        // The All chip counts only the two Olive games.
        app.onNodeWithTag("tab.library").performClick()
        app.onNodeWithTag("library.chip.Strawberry").assertDoesNotExist()
        app.onNodeWithTag("library.cover.Alpha").assertDoesNotExist()
        app.onNodeWithTag("library.chip.All").assertTextContains("2")
    }
}
