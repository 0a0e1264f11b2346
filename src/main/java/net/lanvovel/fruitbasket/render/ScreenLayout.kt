package net.lanvovel.fruitbasket.render

import kotlin.math.floor
import net.lanvovel.fruitbasket.core.CoreScreen
import net.lanvovel.fruitbasket.layout.Box
import net.lanvovel.fruitbasket.layout.Pt

/**
 * The result of laying the screens out in the game view: every screen's rect in layout points
 * and the integer [scale] chosen to fit them in the window (0 when the layout is not
 * integer-scaled). Drawing and touch hit-testing both read it.
 *
 * [EMPTY] is the state before the first core reports dimensions.
 */
data class ScreenLayout(
    val scale: Int,
    val placements: List<ScreenPlacement>,
) {
    /**
     * The first touch-enabled placement, or null when no screen accepts touch input.
     */
    val touchPlacement: ScreenPlacement?
        get() = placements.firstOrNull { it.screen.touch }

    /**
     * A view-space point in [touchPlacement]'s rect mapped onto that screen's own integer
     * pixels, or null when no touch screen exists, its rect has no area, or — unless [clamp] —
     * the point lies outside the rect. [clamp] saturates to the edge pixels instead of
     * rejecting.
     */
    fun touchPixel(x: Float, y: Float, clamp: Boolean = false): Pair<Int, Int>? {
        // Read once so the rest of the mapping uses a single placement.
        val p = touchPlacement ?: return null
        val rect = p.rect
        // A zero-area rect would divide by zero below.
        if (rect.width <= 0f || rect.height <= 0f) return null
        if (!clamp && !rect.contains(Pt(x, y))) return null
        val cx = floor((x - rect.x) / rect.width * p.screen.width).toInt()
        val cy = floor((y - rect.y) / rect.height * p.screen.height).toInt()
        // Coercing also covers the far edge, where the fraction reaches 1 and would give one past
        // the last pixel; with clamp it pulls outside points to the border.
        return cx.coerceIn(0, p.screen.width - 1) to cy.coerceIn(0, p.screen.height - 1)
    }

    companion object {
        /** The state while no core has reported dimensions yet: fits nothing. */
        val EMPTY: ScreenLayout = ScreenLayout(scale = 0, placements = emptyList())

        /**
         * Fit [screens] into a window of [viewWidth] × [viewHeight] layout points, centered.
         */
        fun fit(
            screens: List<CoreScreen>,
            arrangement: ScreenArrangement,
            viewWidth: Double,
            viewHeight: Double,
            mode: ScaleMode,
        ): ScreenLayout {
            // Required, not just a shortcut: arrange reads screens[0] and minOf, which throw on an
            // empty list.
            if (screens.isEmpty()) return EMPTY
            // Whole view points, so fitting and centering compare against integer sizes.
            val vw = floor(viewWidth)
            val vh = floor(viewHeight)

            // Secondary TOP_LARGE screens get half the scale, rounded up and never below 1: k=1→1,
            // k=3→2, k=4→2.
            fun halfScale(k: Int) = maxOf(1, (k + 1) / 2)

            var k = 1
            val rects = when (mode) {
                ScaleMode.INTEGER -> {
                    // Largest integer scale (64 down to 1) whose arrangement fits; 1 if none does.
                    for (cand in 64 downTo 1) {
                        val b = bounds(arrange(screens, arrangement, cand.toDouble(), halfScale(cand).toDouble()))
                        if (b.first <= vw && b.second <= vh) {
                            k = cand
                            break
                        }
                    }
                    // If no candidate fits, k stays 1 and the arrangement can overflow the view.
                    arrange(screens, arrangement, k.toDouble(), halfScale(k).toDouble())
                }
                ScaleMode.FILL -> {
                    // Scale the arrangement to fit the view, rounding the rects down to whole points.
                    val flat = arrange(screens, arrangement, 1.0, 0.5)
                    val b = bounds(flat)
                    // maxOf(…, 1.0) avoids dividing by zero for a zero-size arrangement. Example:
                    // flat 256×384 in a 1080×1920 view gives min(4.22, 5.0) = 4.22.
                    val zoom = minOf(vw / maxOf(b.first, 1.0), vh / maxOf(b.second, 1.0))
                    // Half of zoom keeps the 1.0 : 0.5 ratio measured in the flat pass, so the
                    // bounds scale exactly by zoom.
                    arrange(screens, arrangement, zoom, zoom / 2.0)
                        .map { Rect(floor(it.x), floor(it.y), floor(it.w), floor(it.h)) }
                }
            }

            // Center the arrangement in the view.
            val b = bounds(rects)
            // Negative when the arrangement overflows the view; floored to keep rects on whole
            // points.
            val offX = floor((vw - b.first) / 2.0)
            val offY = floor((vh - b.second) / 2.0)

            // arrange yields one rect per screen in input order, so zip pairs each screen with its
            // own slot.
            val placements = screens.zip(rects).map { (screen, r) ->
                ScreenPlacement(
                    screen = screen,
                    rect = Box(
                        x = (r.x + offX).toFloat(),
                        y = (r.y + offY).toFloat(),
                        width = r.w.toFloat(),
                        height = r.h.toFloat(),
                    ),
                )
            }
            // FILL has no integer scale, so it reports 0.
            return ScreenLayout(scale = if (mode == ScaleMode.INTEGER) k else 0, placements = placements)
        }

        // A rect in layout points.
        private data class Rect(val x: Double, val y: Double, val w: Double, val h: Double)

        /** `large` points per core pixel, or `small` for the secondary screens of `TOP_LARGE`. */
        private fun arrange(
            screens: List<CoreScreen>,
            a: ScreenArrangement,
            large: Double,
            small: Double,
        ): List<Rect> = when (a) {
            ScreenArrangement.STACKED -> {
                // Slots follow the screens' own positions relative to the bounding-box origin, scaled.
                val ox = screens.minOf { it.x }
                val oy = screens.minOf { it.y }
                screens.map { s ->
                    Rect((s.x - ox) * large, (s.y - oy) * large, s.width * large, s.height * large)
                }
            }
            ScreenArrangement.SIDE_BY_SIDE -> {
                var x = 0.0
                screens.map { s ->
                    Rect(x, 0.0, s.width * large, s.height * large).also { x += s.width * large }
                }
            }
            ScreenArrangement.TOP_LARGE -> {
                // First screen large on the left, the rest stacked to its right, bottom-aligned
                // with it.
                val big = screens[0]
                val slot = Rect(0.0, 0.0, big.width * large, big.height * large)
                val others = screens.drop(1)
                val total = others.sumOf { it.height * small }
                // Bottom-aligns the stack with the large slot; a stack taller than it starts at 0
                // and extends below. Example: large slot 384 tall, two 192-tall others → y starts
                // at 0.
                var y = maxOf(slot.h - total, 0.0)
                val stacked = others.map { s ->
                    Rect(slot.w, y, s.width * small, s.height * small).also { y += s.height * small }
                }
                listOf(slot) + stacked
            }
        }

        /**
         * Extent measured from the origin, not the min corner; an empty list gives 0 × 0.
         */
        private fun bounds(rects: List<Rect>): Pair<Double, Double> =
            (rects.maxOfOrNull { it.x + it.w } ?: 0.0) to (rects.maxOfOrNull { it.y + it.h } ?: 0.0)
    }
}
