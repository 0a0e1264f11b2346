package net.lanvovel.fruitbasket.theme

/** Corner radii. */
@Suppress("MagicNumber")
object Radius {
    const val none = 0f

    /**
     * Half of 18, which is TypeScale.badge's 11 × 1.6364.
     */
    const val badge = 9f

    const val padKey = 7f

    // half-height fraction for rounded shapes
    const val roundFraction = 0.5f
}
