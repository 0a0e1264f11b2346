/*
 * Derives larger hero styles and compact label and pause styles from existing TypeScale tokens,
 * changing only their size.
 */
package net.lanvovel.fruitbasket.theme

/**
 * A handful of extra text styles.
 */
object TypeScaleExtra {
    val heroL: TypeToken = TypeScale.titleXl.sized(44f)
    val heroXL: TypeToken = TypeScale.titleXl.sized(52f)
    val turbo: TypeToken = TypeScale.fieldLabel.sized(9f)
    val pause: TypeToken = TypeScale.ingame.sized(16f)
}
