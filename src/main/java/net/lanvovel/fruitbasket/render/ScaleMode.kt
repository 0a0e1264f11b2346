package net.lanvovel.fruitbasket.render

/**
 * How the game picture fills the view: [INTEGER] keeps whole multiples of the core's pixels,
 * [FILL] zooms to the largest size that fits. [id] is the stored identifier.
 */
enum class ScaleMode(val id: String) {
    INTEGER("integer"),
    FILL("fill"),
}
