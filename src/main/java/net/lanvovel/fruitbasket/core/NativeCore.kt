package net.lanvovel.fruitbasket.core

import java.nio.ByteBuffer

/** One core's JNI boundary. Implemented by per-core */
/** objects (e.g. [NesNative]) that bind these methods to the native library. */
interface NativeCore {
    /**
     * Each implementing object binds these as JNI externals; every handle argument is the Long
     * returned by [create].
     */
    fun abiVersion(): Int
    fun abiMinor(): Int
    /**
     * [bios] may be null, and [status] is a caller-allocated out-array.
     */
    fun create(rom: ByteArray, bios: ByteArray?, status: IntArray): Long
    fun destroy(handle: Long)
    fun reset(handle: Long): Int
    fun runFrame(handle: Long): Int
    fun setInput(handle: Long, port: Int, mask: Int)
    // Copies the current frame into the buffer [dst].
    fun copyFramebuffer(handle: Long, dst: ByteBuffer): Int
    /**
     * display, frameSize and info fill caller-allocated arrays instead of returning new ones.
     */
    fun display(handle: Long, out: IntArray)
    fun frameSize(handle: Long, out: IntArray)
    fun info(handle: Long, out: IntArray)
    fun stateSave(handle: Long, status: IntArray): ByteArray?
    fun stateLoad(handle: Long, data: ByteArray): Int
    fun sramSize(handle: Long): Int
    fun sramRead(handle: Long): ByteArray?
    fun sramWrite(handle: Long, data: ByteArray): Int
    // Whether save RAM has changed since it was last saved.
    fun sramDirty(handle: Long): Boolean
    fun audioRead(handle: Long, out: ShortArray, maxFrames: Int): Int
}
