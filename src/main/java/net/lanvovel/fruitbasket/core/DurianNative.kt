/*
 * Declares the native Durian engine calls that DurianCore wraps. The engine uses two kinds of
 * handle: a file set from openFiles, which setName, parentSet and createFiles read and freeFiles
 * releases, and an emulation handle from create or createFiles, which the rest take.
 */
package net.lanvovel.fruitbasket.core

import java.nio.ByteBuffer

/** JNI bindings to the Durian core. [DurianCore] is the wrapped API. */
internal object DurianNative : NativeCore {
    init {
        // Runs on first use of the object, so the library loads before any external call is bound.
        NativeLib.ensureLoaded()
    }

    /**
     * DurianCore frees the file set straight after this call, whatever it returns, and checks the
     * handle with status[0].
     */
    external fun createFiles(files: Long, status: IntArray?): Long

    /**
     * The names are newline-joined in the same order as fds; 0 means the set failed to open.
     */
    external fun openFiles(names: String, fds: IntArray): Long

    external fun freeFiles(files: Long)

    external fun setName(files: Long): String

    external fun parentSet(files: Long): String

    override external fun create(rom: ByteArray, bios: ByteArray?, status: IntArray): Long

    override external fun sramSize(handle: Long): Int

    override external fun sramRead(handle: Long): ByteArray

    override external fun sramWrite(handle: Long, data: ByteArray): Int

    override external fun sramDirty(handle: Long): Boolean

    override external fun destroy(handle: Long)

    override external fun reset(handle: Long): Int

    override external fun info(handle: Long, out: IntArray)

    override external fun setInput(handle: Long, port: Int, mask: Int)

    override external fun runFrame(handle: Long): Int

    override external fun copyFramebuffer(handle: Long, dst: ByteBuffer): Int

    override external fun frameSize(handle: Long, out: IntArray)

    override external fun display(handle: Long, out: IntArray)

    override external fun audioRead(handle: Long, out: ShortArray, maxFrames: Int): Int

    override external fun stateSave(handle: Long, status: IntArray): ByteArray

    override external fun stateLoad(handle: Long, data: ByteArray): Int

    override external fun abiMinor(): Int

    override external fun abiVersion(): Int

    external fun title(handle: Long): String

    external fun gameId(handle: Long): String

    /** Sets the real-time clock, in local Unix seconds. */
    external fun setRtc(handle: Long, localUnixSecs: Long)

    /** [system] is 1 for AES, 0 for MVS; [region] is a [DurianRegion] code. */
    external fun setMachine(handle: Long, system: Int, region: Int): Int

    /** The free-play flag followed by the coin settings. */
    external fun setCab(handle: Long, cab: IntArray?): Int
}
