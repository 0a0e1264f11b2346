package net.lanvovel.fruitbasket.storage

import java.io.File
import java.io.IOException
import java.io.OutputStream
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.core.GameBoyHeader
import net.lanvovel.fruitbasket.core.KumquatProbe
import net.lanvovel.fruitbasket.core.N64Header
import net.lanvovel.fruitbasket.core.StarfruitCore

/** The app's folder tree: per-fruit game folders, Kumquat's shared
 *  memstick, and the cached probe results kept beside them */
class GameStore(
    val root: File,
    private val kumquatProbe: (File) -> KumquatProbe? = { null },
) {
    var games: List<Game> = emptyList()
        private set
    /** Olive games whose header marks them Game Boy Color. Snapshot rebuilt by
     *  rescan: a 336-byte read per game. */
    private var _colorGames: Set<File> = emptySet()
    val colorGames: Set<File> get() = _colorGames

    // This block runs before the property initializers below it, so the probe and id caches are
    // still unset here; rescan must not touch them.
    init {
        for (fruit in Fruit.entries) gamesFolder(fruit).mkdirs()
        rescan()
    }

    // Shared by both cache files; unknown keys are ignored so entries with extra fields still
    // load.
    private val cacheJson = Json { ignoreUnknownKeys = true }
    private val probeSerializer = MapSerializer(String.serializer(), CachedProbe.serializer())
    private val probeFile = File(root, "Kumquat/probes.json")
    // A missing, unreadable or malformed cache file starts an empty cache rather than failing
    // construction.
    private val probes: MutableMap<String, CachedProbe> = try {
        if (probeFile.isFile)
            cacheJson.decodeFromString(probeSerializer, probeFile.readText()).toMutableMap()
        else mutableMapOf()
    } catch (e: Exception) { mutableMapOf() }

    private val idSerializer = MapSerializer(String.serializer(), CachedId.serializer())
    private val idFile = File(root, "Starfruit/ids.json")
    private val n64Ids: MutableMap<String, CachedId> = try {
        if (idFile.isFile)
            cacheJson.decodeFromString(idSerializer, idFile.readText()).toMutableMap()
        else mutableMapOf()
    } catch (e: Exception) { mutableMapOf() }

    fun gamesFolder(fruit: Fruit): File = File(root, "${fruit.title}/games")

    /** Kumquat's memory-stick root, shared by every game it runs */
    val memstickFolder: File get() = File(root, "Kumquat/ms0").also { it.mkdirs() }

    /** The PSP disc id and title of a game, cached by file name, size and
     *  modification time. */
    fun kumquatInfo(game: Game): KumquatProbe? = synchronized(probes) {
        val f = game.file
        // Entries are keyed by file name and used only while size and modification time still
        // match, so a replaced file with the same name is probed again.
        val cached = probes[f.name]?.takeIf { it.size == f.length() && it.modified == f.lastModified() }
        if (cached != null) return KumquatProbe(cached.gameId, cached.title, cached.encrypted)
        // A failed probe is not cached and will be retried on the next call.
        val probe = kumquatProbe(f) ?: return null
        remember(f, probe)
        probe
    }

    private fun remember(f: File, probe: KumquatProbe) {
        // JVM monitors are reentrant, so this is safe to enter from kumquatInfo, which already
        // holds the lock.
        synchronized(probes) {
            probes[f.name] = CachedProbe(f.length(), f.lastModified(), probe.gameId, probe.title, probe.encrypted)
            try {
                // Sorting keys keeps the written file stable between saves; a failed write leaves
                // the in-memory entry in place.
                val json = cacheJson.encodeToString(probeSerializer, probes.toSortedMap())
                writeAtomically(probeFile) { it.write(json.toByteArray()) }
            } catch (e: Exception) {}
        }
    }

    /** A Nintendo 64 ROM's product id, read from its header and cached like
     *  the PSP probes. Null when the header yields none. */
    fun starfruitId(game: Game): String? = synchronized(n64Ids) {
        val f = game.file
        val cached = n64Ids[f.name]?.takeIf { it.size == f.length() && it.modified == f.lastModified() }
        if (cached != null) return cached.gameId
        // A thrown read and a header with no id both give null, and neither is cached.
        val id = try { N64Header.gameId(f) } catch (e: Exception) { null } ?: return null
        n64Ids[f.name] = CachedId(f.length(), f.lastModified(), id)
        try {
            val json = cacheJson.encodeToString(idSerializer, n64Ids.toSortedMap())
            writeAtomically(idFile) { it.write(json.toByteArray()) }
        } catch (e: Exception) {}
        id
    }

    /** The game retitled with its product id (see [starfruitId]), or
     *  unchanged when it has none */
    fun starfruitSaveGame(game: Game): Game =
        starfruitId(game)?.let { game.copy(title = it) } ?: game

    /** The game's N64 controller pak: a 32 KiB image, or null when it is
     *  missing, of another size, or unreadable */
    fun loadControllerPak(game: Game): ByteArray? =
        try { game.controllerPakFile.takeIf { it.isFile && it.length() == StarfruitCore.CONTROLLER_PAK_BYTES.toLong() }?.readBytes() } catch (e: Exception) { null }

    fun writeControllerPak(data: ByteArray, game: Game) =
        writeAtomically(game.controllerPakFile) { it.write(data) }

    /** Relists every fruit's games folder and recomputes which Game Boy games are Color */
    fun rescan() {
        // listFiles returns null for a missing or unreadable folder, which counts as no games.
        games = Fruit.entries.flatMap { fruit ->
            (gamesFolder(fruit).listFiles() ?: emptyArray()).mapNotNull { f ->
                val accepted = when (fruit) {
                    // Fig games are either .exe files or folders that FigLayout finds a disc in.
                    Fruit.FIG -> (f.isFile && f.extension.equals("exe", true))
                        || FigLayout.discs(f).isNotEmpty()
                    Fruit.DURIAN -> f.isFile && f.extension.lowercase() in setOf("neo", "zip")
                    else -> f.isFile && f.extension.lowercase() in fruit.romExtensions
                }
                if (accepted) Game(fruit, f) else null
            }
        }.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.title })
        // Replaced as a whole, never mutated, so a set read from colorGames stays consistent.
        _colorGames = games
            .filter { it.fruit == Fruit.OLIVE && headerIsColor(it.file) }
            .map { it.file }
            .toSet()
    }

    private fun headerIsColor(file: File): Boolean {
        val byExtension = file.extension.lowercase() == "gbc"
        // reads up to the first 336 bytes; an unreadable file goes by its extension
        val head = ByteArray(336)
        var read = 0
        try {
            file.inputStream().use { s ->
                while (read < head.size) {
                    // A read may return fewer bytes than asked, so this loops until the buffer is
                    // full or the stream ends; a short file passes only the bytes read.
                    val n = s.read(head, read, head.size - read)
                    if (n < 0) break
                    read += n
                }
            }
        } catch (e: Exception) {
            return byExtension
        }
        // A header the parser rejects also falls back to the extension.
        return try { GameBoyHeader.isColor(head.copyOf(read)) } catch (e: Exception) { byExtension }
    }

    fun isColor(game: Game): Boolean = game.file in colorGames

    /** Short system label for a game: Game Boy Color and Game Gear titles
     *  get their own */
    fun systemLabel(game: Game): String = when {
        // Checked before Game Gear so a Color Olive game is always labelled GBC.
        game.fruit == Fruit.OLIVE && isColor(game) -> "GBC"
        game.isGameGear() -> "GG"
        else -> game.fruit.system
    }

    /** Imports picked files: picked folders holding disc images become disc
     *  folders, cues gather the files they name, zips are inspected, and
     *  everything else goes by its extension */
    fun importFiles(files: List<PickedFile>): ImportResult {
        val imported = mutableListOf<String>()
        val skipped = mutableListOf<String>()
        val notes = mutableListOf<String>()

        // paths carry folders: a picked folder holding a disc image is one game
        val (foldered, loose) = files.partition { '/' in it.path }
        val toImport = loose.toMutableList()
        for ((title, group) in foldered.groupBy { it.path.substringBefore('/') }) {
            // One disc-extension file makes the whole folder a disc folder, written with the
            // folder prefix removed.
            if (group.any { it.name.substringAfterLast('.', "").lowercase() in FIG_DISC_EXTENSIONS })
                importFigFolder(title, group.map { it.path.substringAfter('/') to it }, imported, skipped)
            else
                toImport += group
        }
        val cues = toImport.filter { it.name.endsWith(".cue", ignoreCase = true) }
        val housed = mutableSetOf<PickedFile>()
        for (cue in cues) {
            // An unreadable cue is housed as well, so it is not imported again as a loose file.
            val text = try { cue.open().use { it.readBytes().decodeToString() } }
            catch (e: Exception) { skipped.add(cue.name); housed.add(cue); continue }
            val names = FigLayout.fileNames(text)
            val missing = FigLayout.missing(text, toImport.map { it.name })
            housed.add(cue)
            // every file the cue names is housed, whether or not the cue imports
            housed.addAll(toImport.filter { it.name.lowercase() in names.map(String::lowercase).toSet() })
            if (missing.isNotEmpty()) {
                skipped.add("${cue.name}: missing ${missing.joinToString(", ")}")
                continue
            }
            // first throws if a name has no match; this relies on the missing check above having
            // found every name.
            val matched = names.map { n -> toImport.first { it.name.equals(n, true) } }
            // distinct keeps a file named twice from being written twice; the folder takes the
            // cue's name without extension.
            importFigFolder(cue.name.substringBeforeLast('.'), (listOf(cue) + matched).distinct().map { it.name to it }, imported, skipped)
        }
        for (f in toImport.filter { it !in housed }) {
            val ext = f.name.substringAfterLast('.', "").lowercase()
            // Only bins no cue claimed reach here.
            if (ext == "bin") { // a lone bin becomes a disc folder of its own
                importFigFolder(f.name.substringBeforeLast('.'), listOf(f.name to f), imported, skipped)
                continue
            }
            try {
                val fruit = Fruit.forExtension(ext)
                when {
                    // PSP extensions take precedence over the generic extension lookup.
                    ext in Fruit.KUMQUAT.romExtensions -> importPsp(f.name, imported, skipped, notes) { out ->
                        f.open().use { it.copyTo(out) }
                    }
                    // Zips are inspected before the fruit lookup, so a zip is never copied
                    // straight in by extension.
                    ext == "zip" -> importZip(f, imported, skipped, notes)
                    fruit != null -> {
                        val dest = uniqueDestination(f.name, gamesFolder(fruit))
                        writeAtomically(dest) { out -> f.open().use { it.copyTo(out) } }
                        imported.add(dest.name)
                    }
                    else -> skipped.add(f.name)
                }
            } catch (e: Exception) {
                // A failure on one file skips only that file; the rest still import.
                skipped.add(f.name)
            }
        }
        rescan()
        return ImportResult(imported, skipped, notes)
    }

    /** Writes the game to a `.import-<n>.tmp` in Kumquat's games folder,
     *  probes it and files it under its probed title; an ISO the probe
     *  rejects is tried as a disc folder instead. The temp file is always
     *  deleted. */
    private fun importPsp(
        name: String,
        imported: MutableList<String>,
        skipped: MutableList<String>,
        notes: MutableList<String>,
        write: (OutputStream) -> Unit,
    ) {
        val ext = name.substringAfterLast('.', "").lowercase()
        val folder = gamesFolder(Fruit.KUMQUAT)
        // Probing needs a real file, so the stream is written out first; the nanoTime suffix keeps
        // concurrent imports apart.
        val tmp = File(folder, ".import-${System.nanoTime()}.tmp")
        try {
            tmp.outputStream().use(write)
            val probe = kumquatProbe(tmp)
            if (probe == null) {
                when (ext) {
                    "iso" -> importFigFolder(name.substringBeforeLast('.'), imported, skipped) { dir ->
                        val dest = File(dir, name)
                        // renameTo can fail, so the data is copied instead; the temp file is
                        // deleted in finally either way.
                        if (!tmp.renameTo(dest)) tmp.copyTo(dest, overwrite = true)
                    }
                    "chd" -> skipped.add("$name: not a PSP disc")
                    else -> skipped.add("$name: not a PSP game")
                }
                return
            }
            val dest = uniqueDestination(pspFileName(name, probe.title), folder)
            // The thrown error reaches the caller's catch and the file is recorded as skipped.
            if (!tmp.renameTo(dest)) error("rename ${tmp.name} to ${dest.name}")
            // Cached under the final name, size and time so the next kumquatInfo hits the cache.
            remember(dest, probe)
            imported.add(dest.name)
            if (probe.encrypted) notes.add("${dest.name}: encrypted, can't be played")
        } finally { tmp.delete() }
    }

    /** Writes the picked parts into a new disc folder, skipping any path
     *  that would land outside it */
    private fun importFigFolder(
        title: String,
        parts: List<Pair<String, PickedFile>>,
        imported: MutableList<String>,
        skipped: MutableList<String>,
    ) = importFigFolder(title, imported, skipped) { folder ->
        for ((path, f) in parts) {
            val dest = File(folder, path)
            // The separator is appended so a sibling like "Game 2" does not pass as inside "Game".
            if (!dest.canonicalPath.startsWith(folder.canonicalPath + File.separator)) continue
            writeAtomically(dest) { out -> f.open().use { it.copyTo(out) } }
        }
    }

    /** Builds a disc folder with [fill]; a folder without a usable disc is
     *  removed again */
    private fun importFigFolder(
        title: String,
        imported: MutableList<String>,
        skipped: MutableList<String>,
        fill: (File) -> Unit,
    ) {
        // A blank title would otherwise name the folder after an empty string.
        val shown = title.ifBlank { "Disc" }
        val folder = uniqueFolder(shown, gamesFolder(Fruit.FIG))
        try {
            folder.mkdirs()
            fill(folder)
            // Checked after filling, since only the written files show whether a disc is usable.
            if (FigLayout.discs(folder).isNotEmpty()) {
                imported.add(folder.name)
            } else {
                skipped.add(figMissing(folder) ?: "${folder.name}: no disc image")
                folder.deleteRecursively()
            }
        } catch (e: Exception) {
            // Any failure removes the partly written folder so no half disc folder is listed.
            folder.deleteRecursively()
            skipped.add(title)
        }
    }

    /** The first cue in [folder] naming files that are missing beside it,
     *  as a skip message; null when none does */
    private fun figMissing(folder: File): String? {
        for (cue in folder.walkTopDown().filter { it.isFile && it.extension.equals("cue", true) }) {
            // A cue's files are looked for only in the cue's own folder.
            val present = cue.parentFile?.list()?.toList().orEmpty()
            val missing = FigLayout.missing(cue.readText(), present)
            if (missing.isNotEmpty()) return "${cue.name}: missing ${missing.joinToString(", ")}"
        }
        return null
    }

    /** Imports an archive by what's in it: Neo Geo sets stay zipped, a lone
     *  PSP image goes through [importPsp], a disc archive becomes a disc
     *  folder named after the archive, and otherwise its first ROM is
     *  extracted */
    private fun importZip(
        f: PickedFile,
        imported: MutableList<String>,
        skipped: MutableList<String>,
        notes: MutableList<String>,
    ) {
        if (f.name.equals("neogeo.zip", ignoreCase = true)) {
            skipped.add("neogeo.zip: not needed, Durian has its own BIOS")
            return
        }
        // Each pass reopens the archive because a ZipInputStream can be read only once.
        val entryNames = java.util.zip.ZipInputStream(f.open()).use { zip ->
            generateSequence { zip.nextEntry }.map { it.name }.toList()
        }
        if (NeoGeoSets.isSet(entryNames)) {
            val dest = uniqueDestination(f.name, gamesFolder(Fruit.DURIAN))
            writeAtomically(dest) { out -> f.open().use { it.copyTo(out) } }
            imported.add(dest.name)
            return
        }
        // folders and macOS metadata entries don't count
        val real = entryNames.filterNot {
            it.endsWith("/") || it.startsWith("__MACOSX/") || it.substringAfterLast('/').startsWith("._")
        }
        val kumquatRoms = real.filter { it.substringAfterLast('.', "").lowercase() in Fruit.KUMQUAT.romExtensions }
        // A lone PSP image; any cue, bin or m3u means a disc layout instead.
        if (kumquatRoms.size == 1 && real.none { it.substringAfterLast('.', "").lowercase() in setOf("cue", "bin", "m3u") }) {
            // a lone PSP image; past 1.5 GB the user is asked to unzip it first
            // This is the archive's size, not the entry's: 1_500_000_000 bytes.
            if (f.size > 1_500_000_000L) {
                skipped.add("${f.name}: unzip it in Files, then add the folder")
                return
            }
            val entry = kumquatRoms.single()
            importPsp(entry.substringAfterLast('/'), imported, skipped, notes) { out ->
                java.util.zip.ZipInputStream(f.open()).use { zip ->
                    while (true) {
                        // Skips entries until the named one, leaving the stream at its data so
                        // copyTo reads only that entry.
                        val e = zip.nextEntry ?: throw IOException("$entry vanished")
                        if (e.name == entry) break
                    }
                    zip.copyTo(out)
                }
            }
            return
        }
        val isDisc = java.util.zip.ZipInputStream(f.open()).use { zip ->
            generateSequence { zip.nextEntry }
                .any { !it.isDirectory && it.name.substringAfterLast('.', "").lowercase() in FIG_DISC_EXTENSIONS }
        }
        if (isDisc && f.size > 1_500_000_000L) {
            skipped.add("${f.name}: unzip it in Files, then add the folder")
            return
        }
        if (isDisc) {
            // strip a single wrapper folder, unless it is itself a disc folder
            val paths = java.util.zip.ZipInputStream(f.open()).use { zip ->
                generateSequence { zip.nextEntry }
                    .filterNot { it.isDirectory || it.name.startsWith("__MACOSX/") || ".." in it.name.split('/') }
                    .map { it.name }.toList()
            }
            // E.g. "Game/a.cue" and "Game/a.bin" give strip "Game/"; any root-level entry adds "",
            // so no single prefix remains and nothing is stripped.
            val strip = paths.map { it.substringBefore('/', "") }.toSet().singleOrNull()
                ?.takeIf(String::isNotEmpty)?.let { "$it/" }
                ?.takeUnless { FigLayout.isDiscFolder(it.dropLast(1)) }.orEmpty()
            val title = f.name.substringBeforeLast('.')
            importFigFolder(title, imported, skipped) { folder -> extractZip(f, strip, folder) }
            return
        }
        importZipRom(f)?.let { imported.add(it) } ?: skipped.add(f.name)
    }

    /** Unpacks an archive into [folder] without the [strip] prefix, skipping
     *  entries that would land outside it */
    private fun extractZip(f: PickedFile, strip: String, folder: File) {
        java.util.zip.ZipInputStream(f.open()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { e ->
                if (e.isDirectory) return@forEach
                // macOS metadata entries are left out
                if (e.name.startsWith("__MACOSX/") || e.name.substringAfterLast('/').startsWith("._")) return@forEach
                // Entries outside the prefix keep their full path.
                val rel = e.name.removePrefix(strip)
                val dest = File(folder, rel)
                if (dest.canonicalPath.startsWith(folder.canonicalPath + File.separator)) {
                    // copyTo reads only the current entry's data.
                    writeAtomically(dest) { out -> zip.copyTo(out) }
                }
            }
        }
    }

    /** Extracts an archive's first ROM of a known kind into its fruit's
     *  games folder; null when there is none */
    private fun importZipRom(f: PickedFile): String? =
        java.util.zip.ZipInputStream(f.open()).use { zip ->
            generateSequence { zip.nextEntry }.mapNotNull { e ->
                // folders and macOS metadata entries are skipped
                if (e.isDirectory || e.name.startsWith("__MACOSX/")) return@mapNotNull null
                val name = e.name.substringAfterLast('/')
                if (name.startsWith("._")) return@mapNotNull null
                // The sequence is lazy, so the copy below runs while the stream still sits on the
                // first matching entry.
                Fruit.forExtension(name.substringAfterLast('.', ""))?.let { Triple(e, name, it) }
            }.firstNotNullOfOrNull { (_, name, fruit) ->
                val dest = uniqueDestination(name, gamesFolder(fruit))
                writeAtomically(dest) { out -> zip.copyTo(out) }
                dest.name
            }
        }

    /** [candidate] if free, else "candidate 2", "candidate 3"...; a folder
     *  also yields to a same-named `.exe` beside it */
    private fun uniqueFolder(candidate: String, parent: File): File {
        var dest = File(parent, candidate)
        var n = 2
        // Fig games can be .exe files, so "Quake" also counts as taken when "Quake.exe" exists;
        // the next try is "Quake 2".
        while (dest.exists() || File(parent, "${dest.name}.exe").exists()) {
            dest = File(parent, "$candidate $n")
            n++
        }
        return dest
    }

    private fun uniqueDestination(candidate: String, folder: File): File {
        var dest = File(folder, candidate)
        var n = 2
        val base = candidate.substringBeforeLast('.')
        val ext = candidate.substringAfterLast('.', "")
        while (dest.exists()) {
            // E.g. "game.gba" taken becomes "game 2.gba", then "game 3.gba".
            dest = File(folder, "$base $n.$ext")
            n++
        }
        return dest
    }

    /** Deletes a game's file or folder and, when asked, its save, save
     *  backup, controller pak and the given state folders */
    fun remove(game: Game, alsoSaves: Boolean, statesFolders: List<File> = emptyList()) {
        // Folder games are disc folders and need a recursive delete.
        if (game.isFolder()) game.file.deleteRecursively() else game.file.delete()
        if (alsoSaves) {
            game.saveFile.delete()
            game.saveBackup.delete()
            game.controllerPakFile.delete()
            for (folder in statesFolders) folder.deleteRecursively()
        }
        rescan()
    }

    // Null only when no save exists; read errors propagate.
    fun loadSave(game: Game): ByteArray? =
        game.saveFile.takeIf { it.isFile }?.readBytes()

    fun writeSave(data: ByteArray, game: Game) =
        writeAtomically(game.saveFile) { it.write(data) }
}
