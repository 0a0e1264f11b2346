/*
 * Keeps numbered save slots of compressed state data, each with an optional PNG thumbnail, plus
 * one auto state, in a folder per fruit and hash. Writing a slot moves its old files to ".prev"
 * copies, so one level of undo exists until commit or delete removes them. compress and decompress
 * share the on-disk format: a four-byte magic, the raw length as a little-endian int, then raw
 * deflate data.
 */
package net.lanvovel.fruitbasket.storage

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.Inflater

import net.lanvovel.fruitbasket.core.Fruit

class StateStore(root: File, fruit: Fruit, romSha1: String) {
    val key: String = romSha1
    val folder: File = folder(root, fruit, romSha1).apply { mkdirs() }
    /**
     * KUMQUAT states trade compression ratio for speed.
     */
    private val level = if (fruit == Fruit.KUMQUAT) Deflater.BEST_SPEED else Deflater.DEFAULT_COMPRESSION

    fun stateFile(slot: Int) = File(folder, "slot$slot.state")
    fun thumbnailFile(slot: Int) = File(folder, "slot$slot.png")
    val autoFile: File get() = File(folder, "auto.state")

    fun info(slot: Int): SlotInfo? {
        val f = stateFile(slot)
        if (!f.isFile) return null
        val t = thumbnailFile(slot).takeIf { it.isFile }
        return SlotInfo(slot, f.lastModified(), t)
    }

    /**
     * The list holds SLOT_COUNT entries; index 0 is slot 1, and null marks an empty slot.
     */
    fun allInfo(): List<SlotInfo?> = (1..SLOT_COUNT).map { info(it) }

    private fun previous(f: File) = File(f.parentFile, f.name + ".prev")

    /** Save a slot, displacing whatever was there one level deep. Returns the info of the slot it displaced, if any. */
    fun write(state: ByteArray, thumbnailPng: ByteArray?, slot: Int): SlotInfo? {
        // This is read before the renames below, since afterwards the slot file no longer exists.
        val replaced = info(slot)
        val group = listOf(stateFile(slot), thumbnailFile(slot))
        for (f in group) {
            // A stale backup is cleared first so the rename has a free target; a failed rename
            // throws before any new data is written.
            previous(f).delete()
            if (f.exists() && !f.renameTo(previous(f))) throw IOException("keeping ${f.name}")
        }
        writeAtomically(stateFile(slot)) { it.write(compress(state, level)) }
        // With a null thumbnail the old one stays in its .prev file only, so the slot is left with
        // no thumbnail.
        if (thumbnailPng != null) writeAtomically(thumbnailFile(slot)) { it.write(thumbnailPng) }
        // The displaced thumbnail now lives in its .prev file.
        return replaced?.copy(thumbnail = replaced.thumbnail?.let(::previous))
    }

    fun undo(slot: Int) {
        for (f in listOf(stateFile(slot), thumbnailFile(slot))) {
            f.delete()
            // Without a backup the file simply stays deleted, so undoing a first save empties the
            // slot.
            if (previous(f).exists()) previous(f).renameTo(f)
        }
    }

    fun commit(slot: Int) {
        // After this, undo has nothing to restore and would empty the slot.
        for (f in listOf(stateFile(slot), thumbnailFile(slot))) previous(f).delete()
    }

    /**
     * A missing or malformed file surfaces as an IOException.
     */
    fun read(slot: Int): ByteArray = decompress(stateFile(slot).readBytes())

    fun delete(slot: Int) {
        for (f in listOf(stateFile(slot), thumbnailFile(slot))) {
            f.delete(); previous(f).delete()
        }
    }

    fun writeAuto(state: ByteArray) {
        writeAtomically(autoFile) { it.write(compress(state, level)) }
    }

    /**
     * A missing, unreadable or malformed auto state yields null rather than an exception.
     */
    fun readAuto(): ByteArray? = try {
        autoFile.takeIf { it.isFile }?.let { decompress(it.readBytes()) }
    } catch (e: IOException) {
        null
    }

    fun deleteAuto() {
        autoFile.delete()
    }

    companion object {
        const val SLOT_COUNT = 4

        fun folder(root: File, fruit: Fruit, romSha1: String) =
            File(root, "States/${fruit.title}/$romSha1")

        /**
         * Gives 40 lowercase hex characters, two per digest byte.
         */
        fun sha1Hex(data: ByteArray): String =
            MessageDigest.getInstance("SHA-1").digest(data)
                .joinToString("") { "%02x".format(it) }

        private val MAGIC = "FBZ1".toByteArray()

        fun compress(raw: ByteArray, level: Int = Deflater.DEFAULT_COMPRESSION): ByteArray {
            // nowrap writes raw deflate with no zlib header or checksum, matching Inflater(true)
            // in decompress.
            val deflater = Deflater(level, true)
            deflater.setInput(raw)
            deflater.finish()
            // The capacity is only a first guess and the stream grows as needed.
            val out = ByteArrayOutputStream(raw.size / 4 + 64)
            out.write(MAGIC)
            // A raw size of 300 is stored as the bytes 2C 01 00 00.
            out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(raw.size).array())
            val buf = ByteArray(65536)
            while (!deflater.finished()) out.write(buf, 0, deflater.deflate(buf))
            deflater.end()
            return out.toByteArray()
        }

        fun decompress(file: ByteArray): ByteArray {
            if (file.size < 8 || !file.copyOfRange(0, 4).contentEquals(MAGIC))
                throw IOException("not a state file")
            val declared = ByteBuffer.wrap(file, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()
            // A negative length is rejected before it is used as an array size.
            if (declared < 0) throw IOException("not a state file")

            val inflater = Inflater(true)
            inflater.setInput(file, 8, file.size - 8)
            val out = ByteArray(declared)
            var written = 0
            try {
                // The loop stops at the declared size, so any data after it is ignored.
                while (written < declared && !inflater.finished()) {
                    val n = inflater.inflate(out, written, declared - written)
                    // A truncated stream makes the inflater stall here; the size check below then
                    // rejects it.
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                    written += n
                }
            } catch (e: DataFormatException) {
                throw IOException("not a state file", e)
            } finally {
                inflater.end()
            }
            if (written != declared) throw IOException("not a state file")
            return out
        }
    }
}
