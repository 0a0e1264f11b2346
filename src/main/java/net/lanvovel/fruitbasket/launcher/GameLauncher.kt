package net.lanvovel.fruitbasket.launcher

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import net.lanvovel.fruitbasket.core.DurianCore
import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.core.KumquatProbe
import net.lanvovel.fruitbasket.emulation.PlaySession
import net.lanvovel.fruitbasket.library.LibraryIndex
import net.lanvovel.fruitbasket.library.LibraryRecord
import net.lanvovel.fruitbasket.library.counted
import net.lanvovel.fruitbasket.storage.Game
import net.lanvovel.fruitbasket.storage.GameStore
import net.lanvovel.fruitbasket.storage.ImportResult
import net.lanvovel.fruitbasket.storage.PickedFile
import net.lanvovel.fruitbasket.storage.Prefs
import net.lanvovel.fruitbasket.storage.StateStore
import net.lanvovel.fruitbasket.update.Updater

/**
 * The launcher's model: the game store and library index behind the screens, the running
 * [PlaySession], and the import toast and launch failure the shell shows. Every value the
 * screens read is Compose state.
 */
class GameLauncher(
    val store: GameStore,
    private val index: LibraryIndex,
    val prefs: Prefs,
    val updater: Updater?,
) {
    /** The running game, or null while the launcher owns the screen. */
    var playing: PlaySession? by mutableStateOf(null)
        private set

    /** The store's games, re-read after every import, rescan and removal. */
    var games: List<Game> by mutableStateOf(store.games)
        private set

    /** The index's version: bumps when play stats or covers change, so covers reload. */
    var indexVersion: Int by mutableIntStateOf(index.version)
        private set

    /** What the last import did, shown as a toast until cleared. */
    var importMessage: String? by mutableStateOf(null)

    /** Why the last play attempt failed, shown as a sheet until cleared. */
    var failure: String? by mutableStateOf(null)

    private val main = Handler(Looper.getMainLooper())

    init {
        index.onChange = { main.post { indexVersion = index.version } }
    }

    /** Copies the picked files into the store off the main thread; the games list and the
     *  toast follow on the main thread. */
    fun import(files: List<PickedFile>) {
        Thread {
            val message = try {
                importSummary(store.importFiles(files))
            } catch (e: Exception) {
                Log.e("FruitBasket", "importing: $e")
                "Couldn't add those files"
            }
            main.post {
                games = store.games
                importMessage = message
            }
        }.start()
    }

    /** Relists the games folders, for changes made while the app was away. */
    fun rescan() {
        store.rescan()
        games = store.games
    }

    /** Starts [game], from state [slot] when given. A game already running is left as it is. */
    fun play(game: Game, slot: Int? = null) {
        if (playing != null) return
        // A game that won't boot (a bad ROM, a missing disc or set) stops at the failure sheet.
        playing = try {
            PlaySession(game, store, index, prefs, slot)
        } catch (e: Exception) {
            Log.e("FruitBasket", "starting ${game.title}: $e")
            failure = "${game.title} can't start."
            null
        }
    }

    /** Ends the running game, if any: its saves and play time are written first. */
    fun quit() {
        playing?.quit()
        playing = null
    }

    fun record(game: Game): LibraryRecord = index.record(game)

    fun cover(game: Game): File? = index.cover(game)

    /** The game's save-state slots, keyed by the ROM hash recorded when it first started; null
     *  until then. */
    fun states(game: Game): StateStore? =
        record(game).sha1?.let { StateStore(store.root, game.fruit, it) }

    /** The game under the name its battery save and controller pak are kept by: Starfruit games
     *  go by their product id. */
    fun saveGame(game: Game): Game =
        if (game.fruit == Fruit.STARFRUIT) store.starfruitSaveGame(game) else game

    /** The parent set a Durian clone needs and the Durian games folder lacks, else null. */
    fun durianMissingParent(game: Game): String? {
        if (game.fruit != Fruit.DURIAN) return null
        // The zip that play boots beside the clone
        val zip = DurianCore.parentZip(game.file) ?: return null
        return if (zip.isFile) null else zip.nameWithoutExtension
    }

    /** The PSP disc facts of a Kumquat game; null for other fruits and unreadable images. */
    fun kumquatInfo(game: Game): KumquatProbe? =
        if (game.fruit == Fruit.KUMQUAT) store.kumquatInfo(game) else null

    /** Deletes the game and its library record; with [alsoSaves] its saves and states too. */
    fun remove(game: Game, alsoSaves: Boolean) {
        // The states folder is found through the record's hash, so it is read before the record goes.
        val states = record(game).sha1?.let { StateStore.folder(store.root, game.fruit, it) }
        store.remove(saveGame(game), alsoSaves, listOfNotNull(states))
        index.remove(game)
        games = store.games
    }

    /** The toast for an import: what was added, what was skipped and why, and any notes. */
    private fun importSummary(result: ImportResult): String {
        val parts = mutableListOf<String>()
        if (result.imported.isNotEmpty()) parts += "Added ${counted(result.imported.size, "game")}"
        if (result.skipped.isNotEmpty()) parts += "Skipped ${result.skipped.joinToString(", ")}"
        parts += result.notes
        return parts.joinToString(" · ").ifEmpty { "Nothing to add" }
    }
}
