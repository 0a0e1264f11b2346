/*
 * Immutable rectangle stored as origin plus size, with derived edges and center, an inset copy,
 * and point containment, box containment and overlap tests.
 */
package net.lanvovel.fruitbasket.layout

/** The rectangle type for layout.
*/
data class Box(val x: Float, val y: Float, val width: Float, val height: Float) {
    val minX: Float get() = x
    val minY: Float get() = y
    val maxX: Float get() = x + width
    val maxY: Float get() = y + height
    val midX: Float get() = x + width / 2
    val midY: Float get() = y + height / 2
    val center: Pt get() = Pt(midX, midY)

    fun inset(dx: Float, dy: Float): Box =
        Box(x + dx, y + dy, width - dx * 2, height - dy * 2)

    /**
     * Half-open test: with x=0 and width=10, a point at x=10 is outside.
     */
    operator fun contains(p: Pt): Boolean =
        p.x >= minX && p.x < maxX && p.y >= minY && p.y < maxY

    operator fun contains(other: Box): Boolean =
        other.minX >= minX && other.maxX <= maxX && other.minY >= minY && other.maxY <= maxY

    /**
     * Strict comparisons, so boxes that only share an edge do not intersect.
     */
    infix fun intersects(o: Box): Boolean =
        minX < o.maxX && o.minX < maxX && minY < o.maxY && o.minY < maxY
}
