package net.lanvovel.fruitbasket.theme

import androidx.compose.ui.graphics.Color

/**
 * A color that carries its own alpha so a palette value can be written as a hex value plus an
 * alpha (e.g. `#FFFFFF` at 18%).
 */
data class Rgba(val hex: Int, val alpha: Float = 1f) {
    /** The color, built from [hex] with [alpha] applied. */
    val color: Color
        get() =
            Color(
                red = ((hex shr 16) and 0xFF) / 255f,
                green = ((hex shr 8) and 0xFF) / 255f,
                blue = (hex and 0xFF) / 255f,
                alpha = alpha,
            )
}
