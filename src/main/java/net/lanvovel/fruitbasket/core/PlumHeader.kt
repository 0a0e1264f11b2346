package net.lanvovel.fruitbasket.core

import java.io.File

/** Mega Drive header checks: whether a cartridge declares 6-button pad support ('6' in the I/O field). */
object PlumHeader {
    private const val COPIER = 512
    /**
     * 16 KiB interleave unit; an interleaved image is the copier header plus whole blocks.
     */
    private const val BLOCK = 16 * 1024

    /** @param size the cart's true size, which may exceed the size of [head]. */
    fun sixButton(
        head: ByteArray,
        size: Long = head.size.toLong(),
    ): Boolean {
        // For an interleaved image only the first de-interleaved block is checked; a head too
        // short for that block gives false.
        val words = if (looksInterleaved(head, size)) firstBlock(head) ?: return false else head
        if (words.size < 0x1A0) return false
        // 0x36 is ASCII '6' and may appear anywhere in the 16-byte field 0x190..0x19F.
        return (0x190..0x19F).any { words[it].toInt() == 0x36 }
    }

    /** True for an interleaved image behind a 512-byte copier header. */
    fun looksInterleaved(
        head: ByteArray,
        size: Long,
    ): Boolean = size > COPIER && (size - COPIER) % BLOCK == 0L && head.size > 9 && head[8] == 0xAA.toByte() && head[9] == 0xBB.toByte()

    /** De-interleaves the first block after the copier header: odd bytes from the first half, even bytes from the second. */
    private fun firstBlock(head: ByteArray): ByteArray? {
        // Needs 512 + 16384 = 16896 bytes.
        if (head.size < COPIER + BLOCK) return null
        val out = ByteArray(BLOCK)
        for (i in 0 until BLOCK / 2) {
            // head[512] goes to out[1], and head[512 + 8192] goes to out[0].
            out[i * 2 + 1] = head[COPIER + i]
            out[i * 2] = head[COPIER + BLOCK / 2 + i]
        }
        return out
    }

    /** Reads only the head the parse needs; any read error yields false. */
    fun sixButton(file: File): Boolean =
        try {
            val head = ByteArray(COPIER + BLOCK)
            val n =
                file.inputStream().use { input ->
                    var total = 0
                    while (total < head.size) {
                        val got = input.read(head, total, head.size - total)
                        if (got < 0) break
                        total += got
                    }
                    total
                }
            // A short read is trimmed to the bytes actually read, while the real file length still
            // drives interleave detection.
            sixButton(if (n == head.size) head else head.copyOf(n), file.length())
        } catch (_: Exception) {
            // Any failure, including a missing file, counts as no 6-button support.
            false
        }
}
