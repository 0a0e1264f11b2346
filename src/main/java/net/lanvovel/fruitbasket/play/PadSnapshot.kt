package net.lanvovel.fruitbasket.play

/**
 * Immutable state of the virtual pad: d-pad, sticks and triggers as floats, buttons as booleans.
 * The default instance has every axis at zero and every button up.
 */
data class PadSnapshot(
    val dpadX: Float = 0f,
    val dpadY: Float = 0f,
    val stickX: Float = 0f,
    val stickY: Float = 0f,
    val south: Boolean = false,
    val east: Boolean = false,
    val north: Boolean = false,
    val west: Boolean = false,
    val leftShoulder: Boolean = false,
    val rightShoulder: Boolean = false,
    val options: Boolean = false,
    val menu: Boolean = false,
    val leftStickClick: Boolean = false,
    val rightStickX: Float = 0f,
    val rightStickY: Float = 0f,
    val rightStickClick: Boolean = false,
    val leftTrigger: Float = 0f,
    val rightTrigger: Float = 0f,
)
