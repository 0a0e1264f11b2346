package net.lanvovel.fruitbasket.library

/** The library's sort order; [id] is the stored identifier. */
enum class LibrarySort(val id: String, val label: String) {
    TITLE("title", "Title"),
    RECENT("recent", "Recent"),
    MOST_PLAYED("mostPlayed", "Most played"),
}
