package net.lanvovel.fruitbasket.core

import java.io.File
import java.io.FileInputStream
import java.io.IOException

/** Canonical N64 game identity. N64 titles are not globally unique, so the id is */
/** code + CRC (`<code>-<crc32>`); the CRC keeps hacks/variants apart. Without a game code the */
/** id falls back to `n64-` + both header CRC words, or a hash of the image when both are zero. */
object N64Header {

    /**
     * Minimum image length; both gameId overloads return null for anything shorter.
     */
    private const val BOOT_SIZE = 4096

    // Byte order by magic: big-endian (native z64): 0x80 37 12 40. Byte-swapped (v64): 37 80 40 12.
    // Little-endian (n64): 40 12 37 80 — every 32-bit word reversed.
    private enum class Order { BIG, SWAPPED, LITTLE }

    /**
     * Only the leading bytes are tested, so a single 0x80 at byte 0 is enough to count as BIG;
     * null means fewer than 4 bytes or no known magic.
     */
    private fun order(b: ByteArray): Order? = when {
        b.size < 4 -> null
        b[0] == 0x80.toByte() -> Order.BIG
        b[0] == 0x37.toByte() && b[1] == 0x80.toByte() -> Order.SWAPPED
        b[0] == 0x40.toByte() && b[3] == 0x80.toByte() -> Order.LITTLE
        else -> null
    }

    /** Normalize byte pairs (v64) or 32-bit words (n64) to the native big-endian layout. */
    private fun normalize(b: ByteArray, order: Order) {
        when (order) {
            Order.BIG -> {}
            Order.SWAPPED -> {
                var i = 0
                // The bound is rounded down to an even length, so a trailing odd byte stays put;
                // size 5 swaps 0-1 and 2-3 and leaves byte 4.
                while (i + 1 < (b.size / 2) * 2) { val t = b[i]; b[i] = b[i + 1]; b[i + 1] = t; i += 2 }
            }
            Order.LITTLE -> {
                var i = 0
                // The bound is rounded down to a multiple of 4, leaving 1 to 3 trailing bytes
                // untouched; 40 12 37 80 becomes 80 37 12 40.
                while (i + 3 < (b.size / 4) * 4) {
                    val t0 = b[i]; b[i] = b[i + 3]; b[i + 3] = t0
                    val t1 = b[i + 1]; b[i + 1] = b[i + 2]; b[i + 2] = t1
                    i += 4
                }
            }
        }
    }

    /**
     * Unsigned read into a Long so words of 0x80000000 and above stay positive; 80 37 12 40 gives
     * 0x80371240. Needs at + 3 within the array.
     */
    private fun be32(b: ByteArray, at: Int): Long =
        ((b[at].toLong() and 0xFF) shl 24) or ((b[at + 1].toLong() and 0xFF) shl 16) or
            ((b[at + 2].toLong() and 0xFF) shl 8) or (b[at + 3].toLong() and 0xFF)

    /** Canonical id for a whole cart image, or null when it is too short or carries no n64 boot header. */
    fun gameId(rom: ByteArray): String? {
        if (rom.size < BOOT_SIZE) return null
        val o = order(rom) ?: return null
        // normalize works in place, so the copy keeps the caller's array unchanged.
        val norm = rom.copyOf(); normalize(norm, o)
        return idOf(norm)
    }

    /** As [gameId], reading only the 64-byte header of the file; the whole image is read */
    /** only when the header has neither a game code nor a CRC. */
    @Throws(IOException::class)
    fun gameId(file: File): String? {
        val head = ByteArray(64)
        // read may return fewer bytes than asked for, so it loops until the header is full or the
        // stream ends.
        val got = FileInputStream(file).use { s ->
            var n = 0
            while (n < head.size) {
                val r = s.read(head, n, head.size - n)
                if (r < 0) break
                n += r
            }
            n
        }
        // The file length check matches the BOOT_SIZE rule of the array overload.
        if (got < head.size || file.length() < BOOT_SIZE) return null
        val o = order(head) ?: return null
        normalize(head, o)
        // No code and zero CRCs: the id is a hash of the whole image, so the header alone is not enough.
        if (!hasCode(head) && be32(head, 16) == 0L && be32(head, 20) == 0L) {
            // The raw bytes go back through order detection, because the array overload normalizes
            // its own copy.
            return gameId(file.readBytes())
        }
        return idOf(head)
    }

    private fun idOf(b: ByteArray): String {
        // The two CRC words sit at offsets 16 and 20 of the normalized header.
        val crc = be32(b, 16)
        val crc2 = be32(b, 20)
        return if (hasCode(b)) {
            // Lowercased game code plus the first CRC word.
            val code = (59..62).map { b[it].toInt().toChar().lowercaseChar() }.joinToString("")
            "$code-%08x".format(crc)
        // A headerless dump has no CRC either: hash the image instead, else every such dump would share one id.
        } else if (crc == 0L && crc2 == 0L) {
            // FNV-1a over the normalized image
            var h = 0xcbf29ce484222325uL.toLong()
            // 64-bit FNV-1a; the multiply wraps in Long arithmetic.
            for (x in b) h = (h xor (x.toLong() and 0xFF)) * 0x100000001b3L
            "n64-%016x".format(h)
        } else {
            "n64-%08x%08x".format(crc, crc2)
        }
    }

    /**
     * Game code is bytes 59..62, and all four must be ASCII letters or digits.
     */
    private fun hasCode(b: ByteArray) = (59..62).all { isAlnum(b[it]) }

    /**
     * Byte is signed, so values 0x80 and above are negative and match no range.
     */
    private fun isAlnum(b: Byte): Boolean =
        (b in 0x30..0x39) || (b in 0x41..0x5A) || (b in 0x61..0x7A)
}
