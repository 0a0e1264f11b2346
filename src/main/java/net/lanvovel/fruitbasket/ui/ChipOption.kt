package net.lanvovel.fruitbasket.ui

/** A selectable option: the [value] it produces, the [title] shown, and an optional [count]. */
data class ChipOption<T>(
    val value: T,
    val title: String,
    val count: Int? = null,
)
