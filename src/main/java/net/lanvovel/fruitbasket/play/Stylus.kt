package net.lanvovel.fruitbasket.play

import net.lanvovel.fruitbasket.layout.Box
import net.lanvovel.fruitbasket.render.ScreenMap

// Tracks the single active touch on the touch screen.
// Only the first finger down gets the stylus; it drives the stylus until that finger lifts.
// A press outside the touch screen is ignored entirely (`down` returns false).
class Stylus(private val map: ScreenMap, private val onTouch: (Pair<Int, Int>?) -> Unit) {

    // The current box of the touch screen.
    @Volatile var region = Box(0f, 0f, 0f, 0f)

    /**
     * Id of the owning finger; null while nobody holds the stylus.
     */
    private var finger: Any? = null
    /**
     * Last pixel sent; drops repeats and tells lift whether to report null.
     */
    private var last: Pair<Int, Int>? = null

    // The touch-screen pixel under (x, y), or null if it lies outside the touch screen.
    private fun pixel(x: Float, y: Float, clamp: Boolean): Pair<Int, Int>? {
        // Read once so a concurrent region update can't mix two boxes.
        val r = region
        return map.touchPixel(x - r.x, y - r.y, r.width, r.height, clamp)
    }

    // A finger went down. Claim the stylus and report whether it was taken:
    // false means it landed off the touch screen (or another finger already owns it)
    fun down(id: Any, x: Float, y: Float): Boolean {
        if (finger != null) return false
        // Unclamped, so a press off the touch screen is refused, not pinned.
        val p = pixel(x, y, false) ?: return false
        finger = id
        send(p)
        return true
    }

    // Whether this finger drives the active stylus.
    fun owns(id: Any): Boolean = finger == id

    // A finger moved. The position is clamped, so dragging off the touch screen
    // pins to the edge instead of dropping.
    fun move(id: Any, x: Float, y: Float) {
        if (finger != id) return
        pixel(x, y, true)?.let(::send)
    }

    // A finger went up. Release the stylus when it is the owning one.
    fun up(id: Any) {
        if (finger == id) lift()
    }

    // Release the stylus
    fun lift() {
        // Reports null only after an owner or a send, so repeated lifts stay silent.
        val was = finger != null || last != null
        finger = null
        last = null
        if (was) onTouch(null)
    }

    // Report a pixel, skipping a repeat of the last one.
    private fun send(p: Pair<Int, Int>) {
        if (p == last) return
        last = p
        onTouch(p)
    }
}
