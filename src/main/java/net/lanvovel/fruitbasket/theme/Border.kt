/*
 * Four border widths as floats, from hairline up to heavy.
 */
package net.lanvovel.fruitbasket.theme

/** Border widths. */
object Border {
    const val hairline = 1.0f
    const val control = 1.5f
    const val strong = 2.0f
    const val heavy = 3.0f
}
