package net.lanvovel.fruitbasket.core

import android.os.ParcelFileDescriptor
import java.io.File

/**
 * A running Fig emulation, booted from an executable or from disc files.
 */
class FigCore private constructor(handle: Long, private var disc: Long) :
    FruitCore(Fruit.FIG, handle) {

    /**
     * An executable boot has no disc, so disc starts as 0L.
     */
    constructor(exe: ByteArray) : this(create(FigNative, exe, null), 0L)

    /** The booted disc's id. */
    fun getDiscId(): String? = FigNative.discId(handle)

    /**
     * Swaps the disc, or removes it when [files] is null. The old disc
     * is freed only once the swap lands.
     */
    @Throws(CoreException::class)
    fun setDisc(files: List<File>?) {
        // The new disc is opened before the old one is touched, so a failed open leaves the
        // current disc in place.
        val disc = if (files != null) openDisc(files) else 0L
        val status = FigNative.setDisc(handle, disc)
        if (status != CoreError.OK) {
            // Only the rejected new disc is freed; the old one stays loaded and owned here.
            FigNative.freeDisc(disc)
            throw CoreException(CoreError.of(status), status)
        }
        // The old disc is freed only after the engine accepted the replacement.
        FigNative.freeDisc(this.disc)
        this.disc = disc
    }

    /** Whether the pad on [port] is in analog mode. */
    fun padAnalog(port: Int = 0): Boolean = FigNative.padAnalog(handle, port)

    /** Plugs a pad of [kind], one of the PAD_ constants, into [port]. */
    fun setPad(port: Int, kind: Int) {
        FigNative.setPad(handle, port, kind)
    }

    /** Sets the analog stick axes of the pad on [port]. */
    fun setAxes(port: Int, axes: ShortArray) {
        FigNative.setAxes(handle, port, axes)
    }

    /** The rumble motor levels of the pad on [port]. */
    fun rumble(port: Int = 0): Pair<Int, Int> {
        // Two slots, filled by the core with the first and second motor levels.
        val levels = IntArray(2)
        FigNative.rumble(handle, port, levels)
        return levels[0] to levels[1]
    }

    fun cardSize(slot: Int): Int = FigNative.cardSize(handle, slot)

    fun cardRead(slot: Int): ByteArray? = FigNative.cardRead(handle, slot)

    fun cardWrite(slot: Int, data: ByteArray) {
        CoreError.check(FigNative.cardWrite(handle, slot, data))
    }

    fun cardDirty(slot: Int): Boolean = FigNative.cardDirty(handle, slot)

    fun cardInsert(slot: Int, inserted: Boolean) {
        FigNative.cardInsert(handle, slot, inserted)
    }

    override fun close() {
        // The core is closed before its disc is freed, so the disc is not freed while the core is
        // still open.
        super.close()
        FigNative.freeDisc(disc)
        // Zeroing keeps a repeat close from passing the freed disc again.
        disc = 0L
    }

    companion object {
        fun boot(files: List<File>): FigCore {
            val disc = openDisc(files)
            val status = IntArray(1)
            val handle = FigNative.createDisc(disc, status)
            // No core owns the disc when creation fails, so it is freed before checkCreated
            // reports the error.
            if (handle == 0L) FigNative.freeDisc(disc)
            return FigCore(checkCreated(handle, status[0]), disc)
        }

        /**
         * Opens each disc file as a detached fd and hands them to the
         * engine together with the newline-joined names, in the same order.
         */
        private fun openDisc(files: List<File>): Long {
            // The engine splits names on newlines; a newline in a name would misalign names and
            // fds.
            require(files.all { '\n' !in it.name }) {
                "a disc file name has a newline"
            }
            val fds = IntArray(files.size)
            var opened = 0
            try {
                for (file in files) {
                    fds[opened] = ParcelFileDescriptor
                        .open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                        .detachFd()
                    opened++
                }
            } catch (e: Exception) {
                // Closes the fds already detached so none leak before the ROM error.
                repeat(opened) { ParcelFileDescriptor.adoptFd(fds[it]).close() }
                throw CoreException(CoreError.ROM)
            }
            return FigNative.openDisc(files.joinToString("\n") { it.name }, fds)
                .takeIf { it != 0L } ?: throw CoreException(CoreError.ROM)
        }

        /** No pad: the port reads empty. */
        const val PAD_NONE = 0

        /** A digital pad: the buttons, no sticks. */
        const val PAD_DIGITAL = 1

        /** DualShock: a pad with analog sticks. */
        const val PAD_DUALSHOCK = 2
    }
}
