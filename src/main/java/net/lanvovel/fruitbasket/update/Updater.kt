package net.lanvovel.fruitbasket.update

/**
 * Two lowercase digits per byte. A negative Byte formats unsigned, so -1 gives "ff".
 */
internal fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
