/*
 * Control sizes as floats, each constant named after its own value.
 */
package net.lanvovel.fruitbasket.theme

/** Control sizes. */
object Control {
    const val c30 = 30.0f
    const val c32 = 32.0f
    const val c34 = 34.0f
    const val c36 = 36.0f
    const val c40 = 40.0f
    const val c44 = 44.0f
    const val c46 = 46.0f
    const val c52 = 52.0f
}
