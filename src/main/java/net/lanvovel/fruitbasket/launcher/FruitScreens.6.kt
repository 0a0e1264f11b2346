package net.lanvovel.fruitbasket.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.library.RelativeDay
import net.lanvovel.fruitbasket.storage.Game
import net.lanvovel.fruitbasket.theme.Ink
import net.lanvovel.fruitbasket.theme.TypeScale
import net.lanvovel.fruitbasket.theme.TypeScaleExtra
import net.lanvovel.fruitbasket.ui.FactRow
import net.lanvovel.fruitbasket.ui.PrimaryButton
import net.lanvovel.fruitbasket.ui.TokenText
import net.lanvovel.fruitbasket.ui.breakableTitle
import net.lanvovel.fruitbasket.ui.tag

@Composable
private fun Console(game: Game, fruit: Fruit, launcher: GameLauncher) {
    // One record read feeds both fact rows and the button label, so they describe the same play
    // history.
    val record = launcher.record(game)
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        TokenText("In the console", TypeScale.fieldLabel, Ink.shelfMuted)
        TokenText(
            breakableTitle(game.title), TypeScaleExtra.heroL, Ink.shelfInk,
            maxLines = 3, softBreak = true,
        )
        FactRow("Last played", RelativeDay.string(record.lastPlayedInstant), dense = true)
        FactRow("Play time", RelativeDay.playTime(record.playSeconds), dense = true)
        // The palette row appears only for OLIVE; other fruits skip it.
        if (fruit == Fruit.OLIVE) {
            // Color games use their own colours; other games show the chosen palette.
            val palette = if (launcher.store.isColor(game)) "Color game · its own colours"
                else launcher.prefs.palette(game.relativePath).title
            FactRow("Palette", palette, dense = true)
        }
        FactRow("Saves", savesFact(fruit), dense = true)
        // A record with no lastPlayed gets "Play"; once any play is recorded the same button reads
        // "Continue" and still calls launcher.play.
        PrimaryButton(
            if (record.lastPlayed == null) "Play" else "Continue",
            { launcher.play(game) },
            Modifier.tag("fruitLibrary.continue"),
            fullWidth = true,
        )
    }
}

/**
 * Only these four fruits get fixed text; every other fruit falls to the battery-save line, built
 * from its own saveExtension.
 */
private fun savesFact(fruit: Fruit): String = when (fruit) {
    Fruit.COCONUT -> "A 2600 cartridge keeps no saves; save states still work."
    Fruit.STARFRUIT -> "The cartridge's save sits beside the game as .sav, the Controller Pak as .mpk."
    Fruit.FIG -> "Memory card 1 sits beside the game as .mcd."
    Fruit.KUMQUAT -> "Games save to the memory stick, one folder for every PSP game; Settings › Storage exports it."
    else -> "Battery saves sit beside the game as .${fruit.saveExtension}."
}
