package net.lanvovel.fruitbasket.play

import net.lanvovel.fruitbasket.layout.Pt

/**
 * An active touch the overlay should visually track; [startedOnDpad] and [startedOnStick] mark
 * whether the touch began on the d-pad or on the stick.
 */
data class OverlayTouch(
    val point: Pt,
    val startedOnDpad: Boolean,
    val startedOnStick: Boolean = false,
)
