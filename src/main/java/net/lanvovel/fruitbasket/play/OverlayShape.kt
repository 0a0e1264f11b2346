package net.lanvovel.fruitbasket.play

/**
 * Geometry the painter draws for one overlay control.
 */
enum class OverlayShape {
    CIRCLE,
    RECT,
    /**
     * Left and right shoulders are distinct values, so each side draws its own shape.
     */
    SHOULDER_LEFT,
    SHOULDER_RIGHT,
    CROSS,
    STICK,
}
