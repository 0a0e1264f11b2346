/*
 * Checks the library's bookkeeping: LibraryIndex keeps play stats and cover files under a root
 * folder and reloads them from disk, and LibraryQuery filters, searches, sorts, counts and picks a
 * game to continue from a list of games and a record lookup. Each test works over a fresh
 * temporary folder, so a new LibraryIndex on the same root shows what was persisted.
 */
package net.lanvovel.fruitbasket.library

import java.io.File
import java.time.Instant
import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.storage.Game
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Games sit at <fruit title>/games/<name> under the root, and that path relative to the root
     * is the record key, so a is keyed "Olive/games/a.gb".
     */
    private fun game(fruit: Fruit, name: String) = Game(fruit, File(tmp.root, "${fruit.title}/games/$name"))
    private fun at(s: Long) = Instant.ofEpochSecond(s)

    @Test fun indexKeepsPlayStatsCoversAndRemovals() {
        val a = game(Fruit.OLIVE, "a.gb")
        val b = game(Fruit.FIG, "b")
        val index = LibraryIndex(tmp.root)
        var changes = 0
        index.onChange = { changes++ }
        index.markStarted(a, "aa", at(10))
        index.markStarted(a, "aa", at(20))
        index.addPlayTime(90.0, a, at(30))
        index.addPlayTime(-5.0, a, at(40))
        index.markStarted(b, "bb", at(5))
        index.saveCover(byteArrayOf(1), "aa")
        index.saveCover(byteArrayOf(2), "bb")
        // Seven mutating calls but six changes: the record below still shows 90 seconds and a last
        // play at 30, so the negative play time is expected to change nothing and fire nothing.
        assertEquals(6, changes)
        // A fresh index reads the file back: two starts give a play count of 2, and the record
        // keeps the hash "aa" that the cover is named by.
        assertEquals(LibraryRecord(at(30).toString(), 90.0, 2, "aa"), LibraryIndex(tmp.root).record(a))
        assertEquals(index.coverFile("aa"), index.cover(a))

        // Removing b drops both its record and the cover saved under its hash.
        index.remove(b)
        assertEquals(LibraryRecord(), LibraryIndex(tmp.root).record(b))
        assertFalse(index.hasCover("bb"))
        assertEquals(setOf("Olive/games/a.gb"), LibraryIndex(tmp.root).records.keys)

        // A corrupt index file loads as an empty map instead of failing.
        index.file.writeText("{ not json")
        assertEquals(emptyMap<String, LibraryRecord>(), LibraryIndex(tmp.root).records)
    }

    @Test fun queryFiltersSearchesSortsCountsAndContinues() {
        val games = listOf(
            game(Fruit.OLIVE, "Zélda.gb"), game(Fruit.OLIVE, "alpha.gbc"), game(Fruit.CRABAPPLE, "Beta.nes"),
            game(Fruit.CRABAPPLE, "gamma.nes"), game(Fruit.FIG, "Delta"),
        )
        val records = mapOf(
            "Zélda" to LibraryRecord(at(50).toString(), 10.0), "Beta" to LibraryRecord(at(90).toString(), 10.0),
            "gamma" to LibraryRecord(at(50).toString(), 30.0), "Delta" to LibraryRecord(at(99).toString(), 5.0),
        )
        // Records are looked up by title; alpha has none and so counts as never played.
        val record = { g: Game -> records[g.title] ?: LibraryRecord() }
        fun titles(q: LibraryQuery) = q.apply(games, record).map { it.title }

        // Newest play first: Delta at 99, Beta at 90, then gamma and Zélda tied at 50, and
        // unplayed alpha last.
        assertEquals(listOf("Delta", "Beta", "gamma", "Zélda", "alpha"), titles(LibraryQuery()))
        assertEquals(listOf("alpha", "Beta", "Delta", "gamma", "Zélda"), titles(LibraryQuery(sort = LibrarySort.TITLE)))
        // Most play time first: gamma 30, then Beta and Zélda at 10, Delta 5, alpha 0.
        assertEquals(listOf("gamma", "Beta", "Zélda", "Delta", "alpha"), titles(LibraryQuery(sort = LibrarySort.MOST_PLAYED)))
        assertEquals(listOf("alpha", "Zélda"), titles(LibraryQuery(filter = Fruit.OLIVE, sort = LibrarySort.TITLE)))
        // The search is trimmed and ignores case and accents, so " ZELDA " finds Zélda.
        assertEquals(listOf("Zélda"), titles(LibraryQuery(search = " ZELDA ")))
        // Extensions match: ".NES" finds both Crabapple files, and ".GBC" finds alpha.gbc but not
        // the .gb file.
        assertEquals(listOf("Beta", "gamma"), titles(LibraryQuery(search = ".NES")))
        assertEquals(listOf("alpha"), titles(LibraryQuery(search = ".GBC")))
        // "ps1" and "crab" are in no file name, yet they find Fig's and Crabapple's games, so the
        // search also reaches the fruit.
        assertEquals(listOf("Delta"), titles(LibraryQuery(search = "ps1")))
        assertEquals(listOf("Beta", "gamma"), titles(LibraryQuery(search = "crab", hidden = setOf(Fruit.FIG))))

        val hiding = LibraryQuery(hidden = setOf(Fruit.FIG))
        // A hidden fruit is left out of the total and counts 0.
        val (total, counts) = hiding.counts(games)
        assertEquals(4, total)
        assertEquals(listOf(2, 2, 0), listOf(counts[Fruit.OLIVE], counts[Fruit.CRABAPPLE], counts[Fruit.FIG]))
        // Continue picks the most recently played visible game: with Fig hidden, Beta wins over
        // Delta's later play.
        assertEquals("Beta", hiding.continueGame(games, record)!!.title)
        assertEquals("Delta", LibraryQuery().continueGame(games, record)!!.title)
        assertNull(LibraryQuery().continueGame(games) { LibraryRecord() })
    }
}
