package net.lanvovel.fruitbasket.render

/**
 * Shares the current [ScreenLayout] and drawn pixel size between the canvas and the touch
 * writer. Both are published together in one value so a reader never sees a new layout with
 * a stale size.
 */
class ScreenMap {
    /**
     * Volatile so a write from one thread is seen by the other; one Triple swaps layout and size
     * together.
     */
    @Volatile
    private var state: Triple<ScreenLayout, Int, Int> = Triple(ScreenLayout.EMPTY, 0, 0)

    /** The layout in effect. */
    val layout: ScreenLayout
        get() = state.first

    /** Publish this frame's layout and pixel size. */
    fun update(layout: ScreenLayout, width: Int, height: Int) {
        // Only publish on change.
        val current = state
        // Data-class equality, so an unchanged frame allocates nothing.
        if (current.first == layout && current.second == width && current.third == height) return
        state = Triple(layout, width, height)
    }

    /**
     * Map a view-space point to the layout's touch screen's own pixel space, or null when the
     * view or drawn size is unknown or the layout rejects the point. [viewWidth]/[viewHeight]
     * are the view's size, scaled onto the size passed to [update].
     */
    fun touchPixel(x: Float, y: Float, viewWidth: Float, viewHeight: Float, clamp: Boolean = false): Pair<Int, Int>? {
        // Read once so layout and size come from the same publish.
        val snapshot = state
        val layout = snapshot.first
        val w = snapshot.second
        val h = snapshot.third
        if (viewWidth <= 0f || viewHeight <= 0f || w <= 0 || h <= 0) return null
        // Example: view 1080 wide, drawn size 540 → x 1000 maps to 500.
        val layoutX = x / viewWidth * w
        val layoutY = y / viewHeight * h
        return layout.touchPixel(layoutX, layoutY, clamp)
    }
}
