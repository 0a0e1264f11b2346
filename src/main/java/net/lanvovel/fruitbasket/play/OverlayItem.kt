package net.lanvovel.fruitbasket.play

import net.lanvovel.fruitbasket.layout.Box

/**
 * One overlay control as the painter sees it: the [control] it drives, its on-screen pixel [frame],
 * the [shape] drawn for it and its [label].
 */
data class OverlayItem(
    val control: OverlayControl,
    val frame: Box,
    val shape: OverlayShape,
    val label: String,
)
