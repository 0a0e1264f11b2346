package net.lanvovel.fruitbasket.core

/** A Durian file's set facts: its set name and its parent set. */
data class DurianSetInfo(val setName: String, val parentSet: String)
