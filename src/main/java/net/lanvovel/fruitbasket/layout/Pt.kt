package net.lanvovel.fruitbasket.layout

import kotlin.math.hypot

/** A point in layout coordinates.
*/
data class Pt(val x: Float, val y: Float) {
    /** Straight-line distance to [other]. */
    fun distanceTo(other: Pt): Float = hypot(x - other.x, y - other.y)
}
