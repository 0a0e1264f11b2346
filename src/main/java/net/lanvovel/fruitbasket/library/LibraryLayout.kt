package net.lanvovel.fruitbasket.library

/** How the library shows its games: a grid of covers or a list; [id] is the
 *  stored identifier. */
enum class LibraryLayout(val id: String, val label: String) {
    COVERS("covers", "Covers"),
    LIST("list", "List"),
}
