package net.lanvovel.fruitbasket.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Entry points to the palette: composable reads of [Palette]'s colors, non-composable
 * night aliases for the shelf, and a helper that picks a cover color by title hash.
 */
object Ink {
    // Composable reads of the current theme's colors.

    val bg: Color
        @Composable get() = Palette.bg.color

    val panel: Color
        @Composable get() = Palette.panel.color

    val card: Color
        @Composable get() = Palette.card.color

    val ink: Color
        @Composable get() = Palette.ink.color

    val muted: Color
        @Composable get() = Palette.muted.color

    val rule: Color
        @Composable get() = Palette.rule.color

    val seed: Color
        @Composable get() = Palette.seed.color

    val faded: Color
        @Composable get() = Palette.faded.color

    val scrim: Color
        @Composable get() = Palette.scrim.color

    val onSeed: Color
        @Composable get() = Palette.onSeed.color

    val onCover: Color
        @Composable get() = Palette.onCover.color

    // Night colors for the shelf, fixed when the object is initialized.

    /** Non-composable night panel color for the shelf. */
    val shelf = Palette.panel.night.color

    /**
     * Like shelf, these always hold night values, whatever the appearance choice, and are usable
     * outside composition.
     */
    val shelfInk = Palette.ink.night.color

    val shelfMuted = Palette.muted.night.color

    val shelfRule = Palette.rule.night.color

    val shelfSeed = Palette.seed.night.color

    /** Picks a cover color from the title by its FNV-1a hash. */
    fun coverToken(title: String): ThemeColor {
        // The offset basis overflows to a negative Int. The multiply wraps modulo 2^32, as FNV
        // expects.
        var h = 0x811C9DC5.toInt() // FNV-1a
        // Masking stops non-ASCII bytes, which are negative, from sign-extending.
        for (b in title.encodeToByteArray()) h = (h xor (b.toInt() and 0xFF)) * 0x01000193

        // The unsigned remainder keeps the index non-negative, where a signed % could go below
        // zero. The same title always gets the same cover.
        return Palette.covers[(h.toUInt() % Palette.covers.size.toUInt()).toInt()]
    }
}
