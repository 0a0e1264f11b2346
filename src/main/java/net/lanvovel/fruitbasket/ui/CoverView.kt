package net.lanvovel.fruitbasket.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.storage.Game
import net.lanvovel.fruitbasket.theme.Ink
import net.lanvovel.fruitbasket.theme.TypeScale

/**
 * A game's cover: its own image [png] when there is one, else a block in the title's cover
 * colour with the [systemLabel] at the top and the title at the bottom. [compact] (a small
 * cover, e.g. in a list row) leaves the words off.
 */
@Composable
fun CoverView(
    game: Game,
    png: ImageBitmap?,
    modifier: Modifier = Modifier,
    systemLabel: String? = null,
    compact: Boolean = false,
) {
    Box(modifier.clipToBounds().background(Ink.coverToken(game.title).color)) {
        if (png != null) {
            Image(png, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop, filterQuality = FilterQuality.None)
        } else if (!compact) {
            if (systemLabel != null) {
                TokenText(systemLabel, TypeScale.coverSystem, Ink.onCover.copy(alpha = 0.85f), Modifier.align(Alignment.TopStart).padding(8.dp))
            }
            TokenText(breakableTitle(game.title), TypeScale.coverTitle, Ink.onCover, Modifier.align(Alignment.BottomStart).padding(10.dp), maxLines = 3)
        }
    }
}

/**
 * Width over height of the game's screen, the shape of its state thumbnails: e.g. 1.5 for the
 * GBA's 240x160, 2/3 for Pear's two stacked 256x192 screens, 160x144 for a Game Gear game.
 */
fun getSlotAspect(game: Game): Float = when (game.fruit) {
    Fruit.STRAWBERRY -> 240f / 160f
    Fruit.CRABAPPLE -> 256f / 240f
    Fruit.OLIVE -> 160f / 144f
    Fruit.MULBERRY -> 256f / 224f
    Fruit.PEAR -> 256f / 384f
    Fruit.DURIAN, Fruit.PLUM -> 320f / 224f
    Fruit.KUMQUAT -> 480f / 272f
    Fruit.CHERRY -> if (game.isGameGear()) 160f / 144f else 4f / 3f
    Fruit.FIG, Fruit.COCONUT, Fruit.KIWI, Fruit.STARFRUIT -> 4f / 3f
}
