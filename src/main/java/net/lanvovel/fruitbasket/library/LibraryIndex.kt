package net.lanvovel.fruitbasket.library

import java.io.File
import java.time.Instant
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import net.lanvovel.fruitbasket.storage.Game
import net.lanvovel.fruitbasket.storage.writeAtomically

/**
 * Library metadata — play stats and our own cover images. Persisted in library.json in the given folder.
 * Records are keyed by relative path.
 */
class LibraryIndex(folder: File) {
  private val json = Json { prettyPrint = true; ignoreUnknownKeys = true }
  private val recordsSerializer = MapSerializer(String.serializer(), LibraryRecord.serializer())

  init {
    folder.mkdirs()
  }

  /**
   * Must stay declared above records, whose initializer calls load() and reads this file.
   */
  val file = File(folder, "library.json")

  /** Our own cover images, one PNG per ROM hash ("<sha1>.png"). */
  val coversFolder: File = File(folder, "Covers").apply { mkdirs() }

  var records: Map<String, LibraryRecord> = load()
    private set

  /** Bumped on every mutation (play stats, cover saved, removal). */
  var version: Int = 0
    private set

  /** Fired on every mutation. */
  var onChange: (() -> Unit)? = null

  /**
   * A missing or unreadable file yields an empty index, and the next save overwrites it.
   */
  private fun load(): Map<String, LibraryRecord> = try {
    if (!file.isFile) emptyMap() else json.decodeFromString(recordsSerializer, file.readText())
  } catch (e: Exception) {
    emptyMap() // corrupt index: start fresh rather than crash
  }

  fun record(game: Game): LibraryRecord = records[game.relativePath] ?: LibraryRecord()

  /** Called when a session launches: play count up, content hash recorded. */
  fun markStarted(game: Game, sha1: String, now: Instant = Instant.now()) = update(game) {
    it.copy(lastPlayed = now.toString(), playCount = it.playCount + 1, sha1 = sha1)
  }

  /** Adds play time in seconds; non-positive amounts are ignored. */
  fun addPlayTime(seconds: Double, game: Game, now: Instant = Instant.now()) {
    if (seconds <= 0) return
    update(game) { it.copy(lastPlayed = now.toString(), playSeconds = it.playSeconds + seconds) }
  }

  /** Drop a game's bookkeeping and cover, so nothing references a ROM that's gone. */
  fun remove(game: Game) {
    // Read the cover hash before the record is dropped, since the sha1 is stored only there.
    record(game).sha1?.let { coverFile(it).delete() }
    records = records - game.relativePath
    save()
  }

  // region Covers

  fun coverFile(sha1: String): File = File(coversFolder, "$sha1.png")
  fun cover(game: Game): File? = record(game).sha1?.let { coverFile(it) }?.takeIf { it.isFile }
  fun hasCover(sha1: String): Boolean = coverFile(sha1).isFile

  /** Write already PNG-compressed bytes. */
  fun saveCover(png: ByteArray, sha1: String) {
    writeAtomically(coverFile(sha1)) { it.write(png) }
    // Records are unchanged, so only the counter and listener run, without rewriting library.json.
    version++
    onChange?.invoke()
  }

  // endregion

  private fun update(game: Game, change: (LibraryRecord) -> LibraryRecord) {
    // An unknown path starts from a default LibraryRecord.
    records = records + (game.relativePath to change(record(game)))
    save()
  }

  private fun save() {
    version++
    val text = json.encodeToString(recordsSerializer, records.toSortedMap()) // sorted by path
    writeAtomically(file) { it.write(text.toByteArray()) }
    onChange?.invoke()
  }
}
