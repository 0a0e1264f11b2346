package net.lanvovel.fruitbasket.core

import android.os.ParcelFileDescriptor
import java.io.File

/**
 * A running Durian emulation, booted from a ROM or from a set's files.
 */
class DurianCore private constructor(handle: Long) :
    FruitCore(Fruit.DURIAN, handle) {

    constructor(rom: ByteArray) : this(create(DurianNative, rom, null))

    /** The booted game's title. */
    val title: String = DurianNative.title(handle)

    /** The booted game's id. */
    val gameId: String = DurianNative.gameId(handle)

    /**
     * Runs after title and gameId are read, so every boot starts with the clock set.
     */
    init {
        setClock()
    }

    /** Sets the board's real-time clock to local time at [millis]. */
    fun setClock(millis: Long = System.currentTimeMillis()) {
        DurianNative.setRtc(handle, localUnixSeconds(millis))
    }

    /** Loading a state also reseeds the RTC, like every boot. */
    override fun loadState(data: ByteArray) {
        super.loadState(data)
        // Reseeds after super.loadState so the loaded state cannot overwrite the reseed.
        setClock()
    }

    /** Applies the machine: AES or MVS and the region, then the
     *  cabinet's free-play flag followed by the default coin settings. */
    fun setMachine(machine: DurianMachine) {
        CoreError.check(DurianNative.setMachine(handle,
            if (machine.aes) 1 else 0, machine.region.code))
        // Six ints: the free-play flag, then the five DEFAULT_COINS values.
        CoreError.check(DurianNative.setCab(handle, intArrayOf(
            if (machine.freePlay) 1 else 0, *DEFAULT_COINS)))
    }

    companion object {
        /** Default coin settings, passed after the free-play flag. */
        private val DEFAULT_COINS = intArrayOf(1, 1, 1, 2, 1)

        /** Boots from a set's files, all opened together. */
        fun boot(files: List<File>): DurianCore {
            val fileSet = openFiles(files)
            val status = IntArray(1)
            // The file set is freed whether createFiles returns or throws; the handle is checked
            // only afterwards.
            val handle = try {
                DurianNative.createFiles(fileSet, status)
            } finally {
                DurianNative.freeFiles(fileSet)
            }
            return DurianCore(checkCreated(handle, status[0]))
        }

        /** Reads a file's set facts without starting an emulation.
            Best-effort: blank fields when the engine will not open it. */
        fun index(file: File): DurianSetInfo = try {
            // Only CoreException yields blank fields; a newline in the name still throws
            // IllegalArgumentException.
            val fileSet = openFiles(listOf(file))
            try {
                DurianSetInfo(
                    DurianNative.setName(fileSet), DurianNative.parentSet(fileSet))
            } finally {
                DurianNative.freeFiles(fileSet)
            }
        } catch (e: CoreException) {
            DurianSetInfo("", "")
        }

        /** The `<parent>.zip` beside a clone, which play boots it with; null when [file] names no parent set. */
        fun parentZip(file: File): File? =
            index(file).parentSet.takeIf { it.isNotBlank() }?.let { File(file.parentFile, "$it.zip") }

        /** Opens each file as a detached fd and hands them to the engine
            together with the newline-joined names, in the same order. */
        private fun openFiles(files: List<File>): Long {
            // The engine splits names on newlines, so a newline in a name would pair names with
            // the wrong fds.
            files.forEach {
                require('\n' !in it.name) { "a file name has a newline" }
            }
            val fds = IntArray(files.size)
            var opened = 0
            try {
                files.forEach {
                    fds[opened] = ParcelFileDescriptor
                        .open(it, ParcelFileDescriptor.MODE_READ_ONLY)
                        .detachFd()
                    opened++
                }
            } catch (e: Exception) {
                // Already detached fds are adopted back and closed so none leak before the ROM
                // error.
                for (i in 0 until opened) {
                    ParcelFileDescriptor.adoptFd(fds[i]).close()
                }
                throw CoreException(CoreError.ROM)
            }
            // A zero handle means the engine refused the set.
            return DurianNative.openFiles(
                files.joinToString("\n") { it.name }, fds)
                .takeIf { it != 0L } ?: throw CoreException(CoreError.ROM)
        }
    }
}
