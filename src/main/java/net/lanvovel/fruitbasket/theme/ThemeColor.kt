package net.lanvovel.fruitbasket.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * A themed color: a [paper] (light) value and a [night] (dark) value. The active one is chosen
 * by [value] for non-composable contexts and by [color] inside composable code.
 */
data class ThemeColor(val paper: Rgba, val night: Rgba) {
    /**
     * The night parameter shadows the property, hence this.night.
     */
    fun value(night: Boolean): Rgba = if (night) this.night else paper

    /**
     * Composable so it can read LocalNight; use value(night) outside composition.
     */
    @get:Composable
    val color: Color
        get() = value(LocalNight.current).color
}
