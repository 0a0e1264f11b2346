/*
 * Outlines a rectangle whose top-right corner is cut diagonally, for use wherever Compose takes a
 * Shape.
 */
package net.lanvovel.fruitbasket.ui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/** A rectangle with its top-right corner cut off. */
object CartridgeShape : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        val w = size.width
        val h = size.height
        // The cut is 18% of the shorter side, so it stays in proportion. For example, 200×100
        // gives a fold of 18, with the cut running from (182,0) to (200,18).
        val fold = minOf(w, h) * 0.18f
        val path = Path().apply {
            moveTo(0f, 0f)
            lineTo(w - fold, 0f)
            lineTo(w, fold)
            lineTo(w, h)
            lineTo(0f, h)
            close()
        }
        return Outline.Generic(path)
    }
}
