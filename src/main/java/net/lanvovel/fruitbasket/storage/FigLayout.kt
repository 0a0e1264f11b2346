package net.lanvovel.fruitbasket.storage

import java.io.File

/** Extensions of Fig disc images and their cue sheets; one of them makes a
 *  folder a disc folder */
val FIG_DISC_EXTENSIONS = setOf("cue", "bin", "iso")

/** How Fig's disc folders are laid out: cue sheets with the files they name,
 *  or bare images, possibly one subfolder per disc */
object FigLayout {
    private val fileLine = Regex("""^\s*FILE\s+(?:"([^"]*)"|(\S+))""", RegexOption.IGNORE_CASE)
    private val discFolder = Regex("""(disc|disk|cd)\s*[-_]?\s*\d+""", RegexOption.IGNORE_CASE)

    /** The bare names of the files a cue sheet names, in order */
    fun fileNames(cueText: String): List<String> = cueText.lines().mapNotNull { line ->
        fileLine.find(line)?.let { m -> (m.groupValues[1].ifEmpty { m.groupValues[2] }).substringAfterLast('/').substringAfterLast('\\') }
    }.distinct()

    /** The names the cue sheet names that [present] lacks (case ignored) */
    fun missing(cueText: String, present: List<String>): List<String> {
        val have = present.map { it.lowercase() }.toSet()
        return fileNames(cueText).filter { it.lowercase() !in have }
    }

    /** Whether a folder name is one disc of a set, e.g. "Disc 1" or "CD2" */
    fun isDiscFolder(name: String): Boolean = discFolder.matches(name.trim())

    /** The playable discs in a disc folder, in path order: each cue whose
     *  files are all there (cue first, then its files), and each image no cue
     *  names. Empty for a file. */
    fun discs(file: File): List<Disc> {
        if (!file.isDirectory) return emptyList()
        val images = file.walkTopDown().filter { it.isFile && it.extension.lowercase() in FIG_DISC_EXTENSIONS }
            .sortedBy { it.relativeTo(file).invariantSeparatorsPath.lowercase() }.toList()
        val claimed = mutableSetOf<File>()
        val cued = mutableMapOf<File, Disc>()
        for (cue in images.filter { it.extension.equals("cue", true) }) {
            val siblings = cue.parentFile.listFiles().orEmpty().associateBy { it.name.lowercase() }
            val named = (try { fileNames(cue.readText()) } catch (e: Exception) { continue }).map { siblings[it.lowercase()] }
            claimed += named.filterNotNull()
            if (named.isNotEmpty() && named.all { it != null && it.isFile })
                cued[cue] = Disc(label(file, cue), listOf(cue) + named.filterNotNull())
        }
        return images.mapNotNull { f ->
            if (f.extension.equals("cue", true)) cued[f]
            else Disc(label(file, f), listOf(f)).takeIf { f !in claimed }
        }
    }

    // A disc in a subfolder is labelled by that folder, else by its file's name.
    private fun label(root: File, f: File) = if (f.parentFile == root) f.nameWithoutExtension else f.parentFile.name
}
