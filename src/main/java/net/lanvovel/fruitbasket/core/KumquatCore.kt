package net.lanvovel.fruitbasket.core

import android.os.ParcelFileDescriptor
import java.io.File

/**
 * The Kumquat core. It boots either a program from its bytes or a disc
 * image opened through [openFiles], and takes analog input through
 * [setAxes].
 */
class KumquatCore private constructor(
    handle: Long,
    /** The opened disc files: 0 when none are open. */
    private var files: Long,
) : FruitCore(Fruit.KUMQUAT, handle) {

    /**
     * A program boot passes no bios and opens no files, so files starts at 0.
     */
    constructor(exe: ByteArray) : this(FruitCore.create(KumquatNative, exe, null), 0L)

    /** The game's id as the core reports it. */
    val gameId: String = KumquatNative.gameId(handle)

    /** The game's title as the core reports it. */
    val title: String = KumquatNative.title(handle)

    /** The memstick write count reported by the core. */
    val memstickWrites: Long
        get() = KumquatNative.memstickWrites(handle)

    /** Points the core's memstick at [dir]; null passes an empty path. */
    fun setMemstick(dir: File?) =
        CoreError.check(KumquatNative.setMemstick(handle, dir?.absolutePath ?: ""))

    /** Sets the analog axes for [port]. */
    fun setAxes(port: Int, axes: ShortArray) = KumquatNative.setAxes(handle, port, axes)

    /**
     * The core is destroyed before the files it reads from are freed. Zeroing files means a second
     * close passes 0 rather than the freed set again.
     */
    override fun close() {
        super.close()
        KumquatNative.freeFiles(files)
        files = 0L
    }

    companion object {
        /** The extensions booted as disc images; everything else boots from its bytes. */
        val IMAGE_EXTENSIONS = listOf("iso", "cso", "chd")

        /** Boots a disc image by its extension, anything else as a program. */
        fun boot(file: File): KumquatCore =
            if (file.extension.lowercase() in IMAGE_EXTENSIONS) bootImage(file)
            else KumquatCore(file.readBytes())

        /** Opens a disc image and boots it. The core frees the opened files on close. */
        fun bootImage(file: File): KumquatCore {
            val files = openFiles(file)
            val status = IntArray(1)
            val handle = KumquatNative.createDisc(files, status)
            // After a failed create no core owns the files, so they are freed here before
            // checkCreated sees the status.
            if (handle == 0L) KumquatNative.freeFiles(files)
            return KumquatCore(FruitCore.checkCreated(handle, status[0]), files)
        }

        /** Reads the disc's id and title without booting a core. Any failure
         * reads as null. */
        fun probe(file: File): KumquatProbe? {
            // Only a CoreException reads as null here; the require in openFiles still throws.
            val files = try {
                openFiles(file)
            } catch (e: CoreException) {
                return null
            }
            try {
                val flags = IntArray(2)
                // Splits at the first newline only; a reply without one gives an empty title.
                val parts = KumquatNative.probe(files, flags)?.split('\n', limit = 2)
                    ?: return null
                // A nonzero flags[0] is a failure and reads as null; flags[1] is the encryption
                // flag.
                return if (flags[0] != CoreError.OK) null
                else KumquatProbe(parts[0], parts.getOrElse(1) { "" }, flags[1] != 0)
            } finally {
                // Runs on every path, including the early null returns, so the opened set never
                // outlives the probe.
                KumquatNative.freeFiles(files)
            }
        }

        private fun openFiles(file: File): Long {
            // A newline in the name throws IllegalArgumentException, not CoreException.
            require('\n' !in file.name) { "a file name has a newline" }
            // The descriptor is detached and handed to the native side.
            val fds = try {
                // detachFd gives up ownership of the descriptor, so nothing on this side closes
                // it.
                intArrayOf(
                    ParcelFileDescriptor.open(
                        file, ParcelFileDescriptor.MODE_READ_ONLY
                    ).detachFd()
                )
            } catch (e: Exception) {
                // Any open failure, a missing file included, is reported as CoreError.ROM.
                throw CoreException(CoreError.ROM)
            }
            val files = KumquatNative.openFiles(file.name, fds)
            if (files == 0L) throw CoreException(CoreError.ROM)
            return files
        }
    }
}
