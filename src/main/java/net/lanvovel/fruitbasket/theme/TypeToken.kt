package net.lanvovel.fruitbasket.theme

/** A type style: family, size, lineHeight, weight, tracking, upper case and font width axis. */
data class TypeToken(
    val family: FontFamilyToken,
    val size: Float,
    val lineHeight: Float,
    val weight: Int,
    val tracking: Float = 0f,
    val uppercase: Boolean,
    val widthAxis: Float,
) {
    /**
     * Only the size changes. lineHeight is in em, so the line spacing grows with the new size.
     */
    fun sized(size: Float): TypeToken = copy(size = size)
}
