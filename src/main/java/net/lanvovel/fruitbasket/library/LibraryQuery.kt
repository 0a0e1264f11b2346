package net.lanvovel.fruitbasket.library

import java.text.Normalizer
import java.util.Locale

import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.storage.Game

/**
 * Library grid query: fruit filter, text search, sort order and hidden systems.
 * Hidden systems are excluded whether or not a filter is active.
 */
data class LibraryQuery(
    /** `null` shows every fruit; a value narrows to that fruit only. */
    val filter: Fruit? = null,
    val search: String = "",
    val sort: LibrarySort = LibrarySort.RECENT,
    /** Systems excluded from the grid, the counts and the Continue row. */
    val hidden: Set<Fruit> = emptySet(),
) {
    /** The grid: hidden + filter + search, then sort. */
    fun apply(games: List<Game>, record: (Game) -> LibraryRecord): List<Game> {
        // A search of only spaces filters nothing.
        val needle = search.trim()
        val out = games
            .filter { it.fruit !in hidden }
            .filter { filter == null || it.fruit == filter }
            .filter { needle.isEmpty() || matches(it, needle) }
        return when (sort) {
            LibrarySort.TITLE -> out.sortedWith(byTitle)
            LibrarySort.RECENT -> out.sortedWith { a, b ->
                val la = record(a).lastPlayedInstant
                val lb = record(b).lastPlayedInstant
                when {
                    // Equal instants fall through to the title order, so ties sort the same way
                    // each time.
                    la != null && lb != null && la != lb -> lb.compareTo(la) // newest first
                    la != null && lb == null -> -1 // played before never-played
                    la == null && lb != null -> 1
                    else -> byTitle.compare(a, b) // otherwise: fall back to title
                }
            }
            LibrarySort.MOST_PLAYED -> out.sortedWith { a, b ->
                val pa = record(a).playSeconds
                val pb = record(b).playSeconds
                if (pa == pb) byTitle.compare(a, b) // tie: fall back to title
                else pb.compareTo(pa) // most played first
            }
        }
    }

    /** Tab badges, ignoring filter and search: the visible total and each fruit's visible count
     *  (hidden systems excluded). */
    fun counts(games: List<Game>): Pair<Int, Map<Fruit, Int>> {
        val visible = games.filter { it.fruit !in hidden }
        // Every Fruit gets a key, including hidden fruits, which count 0.
        return visible.size to Fruit.entries.associateWith { f -> visible.count { it.fruit == f } }
    }

    /** The Continue row: the most-recently-played game from the visible set, or null. */
    fun continueGame(games: List<Game>, record: (Game) -> LibraryRecord): Game? =
        games.filter { it.fruit !in hidden }
            .mapNotNull { g -> record(g).lastPlayedInstant?.let { g to it } }
            .maxByOrNull { it.second }?.first

    private val byTitle = compareBy<Game, String>(String.CASE_INSENSITIVE_ORDER) { it.title }

    companion object {
        // Matches anywhere in the game title, fruit title or fruit system, or exactly the extension
        // (case + accent insensitive; tolerates a typed leading dot on the query).
        fun matches(game: Game, needle: String): Boolean {
            // The leading dot is stripped before every check, so ".gb" also searches titles for
            // "gb".
            val q = needle.removePrefix(".").fold()
            if (game.title.fold().contains(q)) return true
            if (game.fruit.title.fold().contains(q)) return true
            if (game.fruit.system.fold().contains(q)) return true
            // The extension must match exactly, so a short query like "g" does not match every
            // game whose extension merely contains it.
            game.extension.fold().let { if (it == q) return true }
            return false
        }

        // Case- and accent-insensitive form used for search matching.
        private fun String.fold(): String {
            val nfd = Normalizer.normalize(this, Normalizer.Form.NFD)
            // NFD splits an accented letter into its base letter plus combining marks, and
            // dropping the marks turns "É" into "e". Locale.ROOT keeps lowercasing the same on
            // every device locale.
            return nfd.replace("\\p{Mn}+".toRegex(), "").lowercase(Locale.ROOT)
        }
    }
}
