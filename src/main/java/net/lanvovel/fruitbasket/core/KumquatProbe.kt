package net.lanvovel.fruitbasket.core

/** The displayable facts of a disc. */
data class KumquatProbe(val gameId: String, val title: String, val encrypted: Boolean)
