/*
 * Holds an import's outcome as three string lists, each empty by default.
 */
package net.lanvovel.fruitbasket.storage

data class ImportResult(
    val imported: List<String> = emptyList(),
    val skipped: List<String> = emptyList(),
    val notes: List<String> = emptyList(),
)
