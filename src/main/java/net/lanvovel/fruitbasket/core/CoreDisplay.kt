package net.lanvovel.fruitbasket.core

/**
 * How the core's frames are to be shown: base and maximum size, the TV pixel aspect ratio and
 * the display flags.
 */
data class CoreDisplay(
    val baseWidth: Int,
    val baseHeight: Int,
    val maxWidth: Int,
    val maxHeight: Int,
    /** TV pixel aspect ratio as a fraction ([tvPar]). [from] clamps both parts to `>= 1`. */
    val tvParNum: Int,
    val tvParDen: Int,
    val variableSize: Boolean,
    /** Show the frame at a fixed 4:3 aspect. */
    val aspect43: Boolean = false,
) {
    /** The TV pixel aspect ratio, see [tvParNum]. */
    val tvPar: Double
        get() = tvParNum.toDouble() / tvParDen

    /**
     * The size to lay the frame out at: 4:3 from [baseHeight] when [aspect43], the frame itself
     * when not [variableSize], otherwise the width capped at [baseWidth] and the height halved when
     * it is more than 1.5x [baseHeight]. Each side is at least 1.
     */
    fun logicalSize(frameWidth: Int, frameHeight: Int): Pair<Int, Int> {
        if (aspect43) {
            // For example, baseHeight 240 gives 320x240, and baseHeight 0 gives 1x1.
            return Math.max(Math.round(baseHeight * 4.0 / 3.0).toInt(), 1) to
                Math.max(baseHeight, 1)
        }
        if (!variableSize) {
            return Math.max(frameWidth, 1) to Math.max(frameHeight, 1)
        }
        // The width is capped at baseWidth; for example, a 512-wide frame with baseWidth 256 lays
        // out 256 wide.
        val w = if (frameWidth > baseWidth) baseWidth else frameWidth
        // With baseHeight 240, a 480 frame halves to 240 (960 > 720), while a 360 frame stays 360
        // (720 is not > 720).
        val h = if (frameHeight * 2 > baseHeight * 3) frameHeight / 2 else frameHeight
        return Math.max(w, 1) to Math.max(h, 1)
    }

    companion object {
        /**
         * These are bits of the flags value a[6], and both may be set; logicalSize then takes
         * aspect43 first.
         */
        const val FLAG_VARIABLE_SIZE = 1

        const val FLAG_ASPECT_4_3 = 2

        /** From an `int[7]`: baseWidth baseHeight maxWidth maxHeight tvParNum tvParDen flags. A
         * zero ratio part reads back as 1. */
        internal fun from(a: IntArray) =
            CoreDisplay(a[0], a[1], a[2], a[3], Math.max(a[4], 1), Math.max(a[5], 1),
                (a[6] and FLAG_VARIABLE_SIZE) != 0, (a[6] and FLAG_ASPECT_4_3) != 0)
    }
}
