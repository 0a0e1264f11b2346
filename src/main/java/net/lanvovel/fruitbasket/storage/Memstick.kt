package net.lanvovel.fruitbasket.storage

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Locates the save data (`PSP/SAVEDATA`) under a memory stick folder and backs it up.
 *
 * Backups live in a separate `ms0-backup/` root. A save is copied only when it is new or its
 * newest file is newer than the backup's.
 */
class Memstick(
    val folder: File,
    val backupFolder: File = File(folder.parentFile, "ms0-backup"),
) {
    /** @param backupFolder defaults to `ms0-backup/` beside [folder]. */

    private val saves: File get() = File(folder, SAVEDATA)

    /** Newest lastModified across a save folder's files — its "freshness". */
    private fun newest(dir: File): Long = dir.walkTopDown().maxOfOrNull { it.lastModified() } ?: 0L

    /**
     * Copies saves that are new or newer than the backup into [backupFolder], via a temp copy +
     * rename so a failed copy never wipes the previous backup. Returns saves backed up this pass.
     */
    fun backUpChangedSaves(): List<String> {
        // listFiles yields null when the save folder is absent or unreadable; there is nothing to
        // back up then.
        val saveFolders = saves.listFiles { f -> f.isDirectory } ?: return emptyList()
        val backedUp = mutableListOf<String>()
        for (save in saveFolders) {
            val stored = File(backupFolder, "$SAVEDATA/${save.name}")
            // Skip when the backup's newest file is at least as new as the save's; equal times
            // count as up to date.
            if (stored.isDirectory && newest(stored) >= newest(save)) continue

            // The temp copy sits beside the target so the rename stays within one folder.
            val temp = File(stored.parentFile, ".${save.name}.tmp")
            // Clears any temp left by an interrupted earlier pass.
            temp.deleteRecursively()
            if (!save.copyRecursively(temp, overwrite = true)) continue
            // The old backup is removed only after the copy succeeded, so the rename has a free
            // target.
            stored.deleteRecursively()
            if (temp.renameTo(stored)) backedUp += save.name else temp.deleteRecursively()
        }
        return backedUp
    }

    fun saveCount(): Int = saves.listFiles { f -> f.isDirectory }?.size ?: 0

    /**
     * Writes every file under [folder] to [out] as `ms0/`-prefixed entries. Returns entries written.
     */
    fun export(out: OutputStream): Int {
        var count = 0
        ZipOutputStream(out).use { zip ->
            folder.walkTopDown()
                .filter { it.isFile }
                .sortedBy { it.path } // deterministic entry order, stable across exports
                .forEach { file ->
                    val entry = ZipEntry("$ZIP_ROOT${file.relativeTo(folder).invariantSeparatorsPath}")
                    // Keeps source timestamps so a restore preserves freshness for later backup
                    // comparisons.
                    entry.time = file.lastModified()
                    zip.putNextEntry(entry)
                    file.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                    count++
                }
        }
        return count
    }

    /**
     * Restores an archive, auto-detected: `ms0/`-prefixed entries are stripped back into [folder];
     * a raw memstick zip's `PSP/`-prefixed entries land under it; bare save folders (containing a
     * PARAM.SFO) go into `PSP/SAVEDATA/`. Existing files are overwritten. Returns files written.
     */
    fun import(open: () -> InputStream): Int {
        // The archive is read twice, so open must return a fresh stream on each call.
        val names = ZipInputStream(open()).use { z ->
            generateSequence { z.nextEntry }.filterNot { it.isDirectory }.map { it.name }.toList()
        }.filterNot { n ->
            // Drop macOS zip droppings (__MACOSX/, ._* AppleDouble files) — they would land as
            // bogus files in the save data.
            n.startsWith("__MACOSX/") || n.substringAfterLast('/').startsWith("._")
        }

        // Detect the archive layout.
        val prefix: String? = when {
            // Order matters: any ms0/ entry wins over PSP/ and PARAM.SFO detection.
            names.any { it.startsWith(ZIP_ROOT) } -> ZIP_ROOT
            names.any { it.startsWith("PSP/") } -> ""         // raw memstick zip
            names.any { it.substringAfterLast('/').equals("PARAM.SFO", ignoreCase = true) } -> null
            else -> return 0
        }
        val root = folder.canonicalFile
        var count = 0
        ZipInputStream(open()).use { z ->
            while (true) {
                val entry = z.nextEntry ?: break
                if (entry.isDirectory || entry.name !in names) continue
                val rel = when (prefix) {
                    // For example, SLOT1/PARAM.SFO becomes PSP/SAVEDATA/SLOT1/PARAM.SFO.
                    null -> SAVEDATA + "/" + entry.name // bare slot folder → into PSP/SAVEDATA/
                    else -> if (entry.name.startsWith(prefix)) entry.name.removePrefix(prefix) else continue
                }
                // Reject path-traversal (zip-slip): the resolved target must stay under the memstick.
                val dest = File(root, rel)
                if (!dest.canonicalPath.startsWith(root.path + File.separator)) continue
                writeAtomically(dest) { z.copyTo(it) }
                // Entry time is -1 when the archive stores none; the file then keeps its write
                // time.
                if (entry.time > 0) dest.setLastModified(entry.time)
                count++
            }
        }
        return count
    }

    companion object {
        const val SAVEDATA = "PSP/SAVEDATA"
        private const val ZIP_ROOT = "ms0/"
    }
}
