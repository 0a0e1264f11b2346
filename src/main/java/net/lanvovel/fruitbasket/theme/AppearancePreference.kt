package net.lanvovel.fruitbasket.theme

/**
 * The user's appearance choice.
 *
 * [id] is the storage identity; [title] is the person-facing name.
 */
enum class AppearancePreference(val id: String, val title: String) {
    /**
     * The ids are what gets stored under STORAGE_KEY. Renaming one sends saved choices back to
     * SYSTEM.
     */
    SYSTEM("system", "System"),
    PAPER("paper", "Paper"),
    NIGHT("night", "Night");

    companion object {
        /** Storage key for this value. */
        const val STORAGE_KEY = "appearance"

        /** Tolerant lookup: an unknown or absent id falls back to [SYSTEM]. */
        fun of(id: String?): AppearancePreference =
            entries.firstOrNull { it.id == id } ?: SYSTEM
    }
}
