package net.lanvovel.fruitbasket.layout

/** Insets for all sides of a box.
 * */
data class Insets(
    val top: Float = 0f,
    val leading: Float = 0f,
    val bottom: Float = 0f,
    val trailing: Float = 0f,
)
