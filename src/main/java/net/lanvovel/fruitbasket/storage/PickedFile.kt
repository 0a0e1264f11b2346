package net.lanvovel.fruitbasket.storage

import java.io.InputStream

/**
 * A scanned file. [name] is the bare filename (may collide); [path] is its location relative
 * to the scanned root and defaults to [name]. [open] reads the file's contents. [size] is the
 * file/entry size, or -1 when unknown.
 */
class PickedFile(val name: String, val path: String = name, val size: Long = -1L, val open: () -> InputStream)
