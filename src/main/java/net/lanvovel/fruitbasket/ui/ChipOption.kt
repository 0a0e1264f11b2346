package net.lanvovel.fruitbasket.ui

/**
 * A selectable option: the [value] it produces, the [title] shown, and an optional [count].
 *
 * [T] is `out`, so an "All" option built with a null value joins a list of typed options.
 */
data class ChipOption<out T>(
    val value: T,
    val title: String,
    val count: Int? = null,
)
