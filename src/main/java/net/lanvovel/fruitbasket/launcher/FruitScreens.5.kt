package net.lanvovel.fruitbasket.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.storage.Game
import net.lanvovel.fruitbasket.theme.Ink
import net.lanvovel.fruitbasket.theme.TypeScale
import net.lanvovel.fruitbasket.ui.CartridgeShape
import net.lanvovel.fruitbasket.ui.TokenText
import net.lanvovel.fruitbasket.ui.dashedBorder
import net.lanvovel.fruitbasket.ui.tag

// Shelf of cartridges, two per row, or empty slots when there are no games.
@Composable
private fun Shelf(fruit: Fruit, games: List<Game>, current: Game?, launcher: GameLauncher, select: (Game) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (games.isEmpty()) {
            // Three rows of empty slots; the first slot holds an add hint.
            repeat(3) { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    repeat(2) { col ->
                        Box(
                            Modifier
                                .weight(1f)
                                .height(112.dp)
                                .dashedBorder(Ink.shelfRule, width = 1.5f, dash = 5f, gap = 4f),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Only the first of the six placeholder slots carries the hint.
                            if (row == 0 && col == 0) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    TokenText("Empty", TypeScale.fieldLabel, Ink.shelfInk)
                                    // Shows only the first extension, so the fruit must list at
                                    // least one or indexing throws.
                                    TokenText("add .${fruit.romExtensions[0]} files", TypeScale.dataS, Ink.shelfMuted)
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Pairs the games into rows, e.g. 5 games give rows of 2, 2 and 1.
            games.chunked(2).forEach { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    pair.forEach { game ->
                        val selected = game == current
                        // Clipping comes before the background so the fill takes the cartridge
                        // shape, and the selection border uses the same shape.
                        Box(
                            Modifier
                                .weight(1f)
                                .height(96.dp)
                                .clip(CartridgeShape)
                                .background(Ink.coverToken(game.title).color)
                                .then(if (selected) Modifier.border(3.dp, Ink.shelfInk, CartridgeShape) else Modifier)
                                .clickable(role = Role.Button) { select(game) }
                                .semantics(mergeDescendants = false) { contentDescription = "${game.title} cartridge" }
                                .tag("fruitLibrary.cart.${game.title}"),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Only OLIVE shows a system label, placed top-left so it stays clear
                            // of the title at bottom-left.
                            if (fruit == Fruit.OLIVE) {
                                TokenText(launcher.store.systemLabel(game), TypeScale.coverSystem, Ink.onCover.copy(alpha = 0.85f), Modifier.align(Alignment.TopStart).padding(8.dp))
                            }
                            TokenText(game.title, TypeScale.nameXs, Ink.onCover, Modifier.align(Alignment.BottomStart).padding(10.dp), maxLines = 2)
                        }
                    }
                    // With an odd count the last row has one cartridge; this weighted spacer takes
                    // the empty half so it stays half width and lines up with the column above.
                    if (pair.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
