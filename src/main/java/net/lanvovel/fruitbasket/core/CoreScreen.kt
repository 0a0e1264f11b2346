package net.lanvovel.fruitbasket.core

/** One screen's rectangle within the frame, and whether it takes touch input. */
data class CoreScreen(
    /** This screen's rectangle within the frame, in the frame's pixels. */
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    /** Whether the screen takes touch input. */
    val touch: Boolean,
) {
    companion object {
        /** The most screens [list] reads. */
        const val MAX_SCREENS = 4

        /** From an array holding the screen count, then x y width height touch per screen. */
        internal fun list(a: IntArray): List<CoreScreen> =
            (0 until a[0].coerceIn(0, MAX_SCREENS)).map {
                // Each screen takes five ints after the count, so screen 1 starts at index 6; the
                // array must hold 1 + 5 × count ints.
                val i = it * 5
                CoreScreen(a[i + 1], a[i + 2], a[i + 3], a[i + 4], a[i + 5] != 0)
            }
    }
}
