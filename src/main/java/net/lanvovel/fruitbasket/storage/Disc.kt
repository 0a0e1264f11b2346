package net.lanvovel.fruitbasket.storage

import java.io.File

/** A disc: its [label] and its [files]. */
data class Disc(val label: String, val files: List<File>)
