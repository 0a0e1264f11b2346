package net.lanvovel.fruitbasket.storage

import java.io.File
import java.io.IOException
import java.io.OutputStream

/** Writes [file] through a temp file beside it, renamed over it once
 *  [write] returns. Creates the parent folders; on any failure the old file
 *  stays whole and the temp file is deleted. */
fun writeAtomically(file: File, write: (OutputStream) -> Unit) {
    file.absoluteFile.parentFile.mkdirs()
    val tmp = File(file.absoluteFile.parentFile, ".${file.name}.${System.nanoTime()}.tmp")
    try {
        tmp.outputStream().use(write)
        if (!tmp.renameTo(file)) throw IOException("rename ${tmp.name} to ${file.name}")
    } finally { tmp.delete() }
}

/** The file name a PSP game is filed under: its probed [title], with the
 *  characters a file name can't hold replaced, keeping [name]'s extension */
fun pspFileName(name: String, title: String): String {
    val base = title.replace(Regex("""[/\\:*?"<>|\x00-\x1f\s]+"""), " ").trim().trimStart('.')
        .ifBlank { name.substringBeforeLast('.') }
    val ext = name.substringAfterLast('.', "")
    return if (ext.isEmpty()) base else "$base.$ext"
}
