@file:JvmName("LibraryQueryKt")

package net.lanvovel.fruitbasket.library

/** Formats a count with its noun, e.g. "1 game" / "3 games"; the plural defaults to singular + "s". */
fun counted(n: Int, singular: String, plural: String? = null) = "$n ${if (n == 1) singular else plural ?: "${singular}s"}"
