package net.lanvovel.fruitbasket.layout

import kotlin.math.max

/**
 * Snap insets to have at least a minimum width for their horizontal bounds.
 */
object SymmetricInsets {
    /**
     * Returns the largest of the three; e.g. leading 4, trailing 10, minimum 8 gives 10.
     */
    fun horizontal(leading: Float, trailing: Float, minimum: Float): Float {
        return max(leading, max(trailing, minimum))
    }
}
