package net.lanvovel.fruitbasket.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.theme.Ink
import net.lanvovel.fruitbasket.theme.TypeScale
import net.lanvovel.fruitbasket.theme.TypeScaleExtra
import net.lanvovel.fruitbasket.ui.FactRow
import net.lanvovel.fruitbasket.ui.PixelImage
import net.lanvovel.fruitbasket.ui.TokenText
import net.lanvovel.fruitbasket.ui.getShelfSpriteRes

// Facts panel shown for a fruit whose shelf holds no games yet.
@Composable
private fun EmptyFacts(fruit: Fruit) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PixelImage(fruit.getShelfSpriteRes(), Modifier.size(96.dp))
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The title is held to one line and may shrink so it stays beside the 96dp sprite.
                TokenText(fruit.title, TypeScaleExtra.heroXL, Ink.shelfInk, maxLines = 1, shrinkToFit = true)
                // A fruit numbered 3 reads "Fruit Basket · No. 3".
                TokenText("Fruit Basket \u00B7 No. " + fruit.number, TypeScale.eyebrow, Ink.shelfSeed)
            }
        }
        // The games folder is shown as the title followed by "/games".
        FactRow("Games", fruit.title + "/games \u00B7 empty", onShelf = true)
        // Only STRAWBERRY mentions a built-in BIOS. Every other fruit shows just "Not needed".
        FactRow(
            "System program",
            if (fruit == Fruit.STRAWBERRY) "Not needed \u2014 built-in BIOS" else "Not needed",
            onShelf = true,
        )
        FactRow("Saves", savesFact(fruit), onShelf = true)
        TokenText(
            when (fruit) {
                Fruit.FIG ->
                    "Add a disc's .cue with its .bin files, an .iso, a zip, or a game's folder (with a folder per disc); they're copied into Fruit Basket."
                Fruit.KUMQUAT ->
                    "Add .iso, .cso or .chd images, .pbp or .elf homebrew, or a zip holding one; they're copied into Fruit Basket. Kumquat plays decrypted games only."
                Fruit.STARFRUIT ->
                    "Add .z64, .n64 or .v64 files, in any byte order, or a zip holding one; they're copied into Fruit Basket."
                Fruit.DURIAN ->
                    "Add MAME-style .zip sets (with a clone's parent zip too) or .neo files; zips are kept whole. No BIOS needed."
                else ->
                    "Add ." + fruit.romExtensions.joinToString(" or .") + " files with Add games\u2026; they're copied into Fruit Basket."
            },
            TypeScale.bodyS,
            Ink.shelfMuted,
        )
    }
}
