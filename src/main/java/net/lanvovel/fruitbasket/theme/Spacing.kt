/*
 * Lists fixed spacing steps as float constants; most are 2 apart, but 2 jumps to 6 and 28 jumps to
 * 32.
 */
package net.lanvovel.fruitbasket.theme

/** Spacing scale (dp), canonical. */
@Suppress("MagicNumber")
object Spacing {
    const val s2 = 2f
    const val s6 = 6f
    const val s8 = 8f
    const val s10 = 10f
    const val s12 = 12f
    const val s14 = 14f
    const val s16 = 16f
    const val s18 = 18f
    const val s20 = 20f
    const val s24 = 24f
    const val s26 = 26f
    const val s28 = 28f
    const val s32 = 32f
}
