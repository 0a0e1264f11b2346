/*
 * Opens each game's settings sheet from its Library cover, changes one or more rows and backs out
 * twice. It then reads Prefs, keyed by the game's path under the files directory, such as
 * Durian/games/Moon.neo. Four games of different fruits let each fruit-specific row be checked.
 * The last assertion shows that an untouched game still has a null scale override.
 */
package net.lanvovel.fruitbasket.launcher

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import net.lanvovel.fruitbasket.core.DurianMachine
import net.lanvovel.fruitbasket.core.DurianRegion
import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.core.N64Pak
import net.lanvovel.fruitbasket.render.ScaleMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 9: each row of the game settings sheet is stored for its game. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class GameSettingsTest {
    @get:Rule val app = App {
        game(Fruit.DURIAN, "Moon.neo")
        game(Fruit.KIWI, "Kiwi.pce")
        game(Fruit.STARFRUIT, "Star.z64")
        game(Fruit.CRABAPPLE, "Crab.nes")
    }

    /**
     * Opens the game, changes settings, then backs out twice. The first back closes the settings
     * sheet and the second closes the game sheet, so the Library is at its root for the next call.
     */
    private fun settingsOf(title: String, change: () -> Unit) {
        app.onNodeWithTag("library.cover.$title").performScrollTo().performClick()
        app.onNodeWithTag("game.settings").performClick()
        change()
        app.back()
        app.back()
    }

    @Test fun eachRowIsStoredForItsGame() {
        settingsOf("Moon") {
            app.onNodeWithTag("gameSettings.scale.fill").performClick()
            app.onNodeWithText("AES").performClick()
            app.onNodeWithText("Japan").performClick()
            app.onNodeWithTag("gameSettings.freePlay").performClick()
        }
        assertEquals(ScaleMode.FILL, app.prefs.scaleModeOverride("Durian/games/Moon.neo"))
        // All three Durian taps show up in the stored machine, with the region set to Japan.
        assertEquals(DurianMachine(true, DurianRegion.JAPAN, true), app.prefs.durianMachine("Durian/games/Moon.neo"))
        settingsOf("Kiwi") { app.onNodeWithTag("gameSettings.sixButton").performClick() }
        assertTrue(app.prefs.sixButton("Kiwi/games/Kiwi.pce"))
        settingsOf("Star") { app.onNodeWithTag("gameSettings.pak.rumble").performClick() }
        assertEquals(N64Pak.RUMBLE, app.prefs.n64Pak("Starfruit/games/Star.z64"))
        settingsOf("Crab") { app.onNodeWithTag("gameSettings.cheats").performTextInput("aaaa:bb") }
        // Cheat text typed in lower case is stored in upper case.
        assertEquals("AAAA:BB", app.prefs.cheatsText("Crabapple/games/Crab.nes"))
        // Other games keep the defaults
        assertEquals(null, app.prefs.scaleModeOverride("Kiwi/games/Kiwi.pce"))
    }
}
