package net.lanvovel.fruitbasket.core

import java.nio.ByteBuffer

/** The Kumquat core's symbols. Same ABI shape as the rest, plus discs. */
object KumquatNative : NativeCore {
    /**
     * Loading in init makes the library present before any external call through this object.
     */
    init {
        NativeLib.ensureLoaded()
    }

    override external fun abiVersion(): Int
    override external fun abiMinor(): Int
    override external fun create(rom: ByteArray, bios: ByteArray?, status: IntArray): Long
    override external fun destroy(handle: Long)
    override external fun runFrame(handle: Long): Int
    override external fun display(handle: Long, out: IntArray)
    override external fun frameSize(handle: Long, out: IntArray)
    override external fun copyFramebuffer(handle: Long, dst: ByteBuffer): Int
    override external fun setInput(handle: Long, port: Int, mask: Int)
    override external fun audioRead(handle: Long, out: ShortArray, maxFrames: Int): Int
    override external fun info(handle: Long, out: IntArray)
    override external fun sramSize(handle: Long): Int
    override external fun sramRead(handle: Long): ByteArray?
    override external fun sramWrite(handle: Long, data: ByteArray): Int
    override external fun sramDirty(handle: Long): Boolean
    override external fun stateSave(handle: Long, status: IntArray): ByteArray?
    override external fun stateLoad(handle: Long, data: ByteArray): Int
    override external fun reset(handle: Long): Int

    /** Opens the named files from their descriptors; 0 on failure. */
    external fun openFiles(names: String, fds: IntArray): Long
    /** Boots a disc from a set opened by [openFiles]. */
    external fun createDisc(files: Long, status: IntArray): Long
    /** The disc's id and title, newline-joined; [flags] carry status and encryption. */
    external fun probe(files: Long, flags: IntArray): String?

    /** Releases a set opened by [openFiles]. */
    external fun freeFiles(files: Long)
    /**
     * KumquatCore reads these once at construction and keeps the strings.
     */
    external fun gameId(handle: Long): String
    external fun title(handle: Long): String

    /**
     * Takes the axes as shorts for one port; KumquatCore passes them through unchanged.
     */
    external fun setAxes(handle: Long, port: Int, axes: ShortArray)

    /** Points the memstick at [dir]; returns a status code. */
    external fun setMemstick(handle: Long, dir: String): Int
    /**
     * Not cached: each read of KumquatCore.memstickWrites calls through again.
     */
    external fun memstickWrites(handle: Long): Long
}
