/*
 * Declares the JNI entry points of the PS1 core. The overridden NativeCore functions are what
 * FruitCore drives through a handle returned by create. The extra functions below add disc,
 * memory-card and controller control on that same handle, and discs appear as Long handles of
 * their own.
 */
package net.lanvovel.fruitbasket.core

import java.nio.ByteBuffer

/** JNI bindings for the Fig (PS1) domain. */
internal object FigNative : NativeCore {
    init {
        // Runs on the object's first use, so the native library is loaded before any external
        // function here is called.
        NativeLib.ensureLoaded()
    }

    external override fun abiVersion(): Int
    external override fun abiMinor(): Int
    /**
     * A zero return means failure; FruitCore then reads status[0] for the error, and reports an OK
     * status as a ROM error.
     */
    external override fun create(rom: ByteArray, bios: ByteArray?, status: IntArray): Long
    external override fun destroy(handle: Long)
    external override fun reset(handle: Long): Int
    external override fun runFrame(handle: Long): Int
    external override fun frameSize(handle: Long, out: IntArray)
    external override fun info(handle: Long, out: IntArray)
    external override fun display(handle: Long, out: IntArray)
    /**
     * FruitCore uses the returned count as the buffer limit, and a negative count makes
     * framebuffer() throw.
     */
    external override fun copyFramebuffer(handle: Long, dst: ByteBuffer): Int
    external override fun audioRead(handle: Long, out: ShortArray, maxFrames: Int): Int
    external override fun setInput(handle: Long, port: Int, mask: Int)
    external override fun sramSize(handle: Long): Int
    external override fun sramRead(handle: Long): ByteArray?
    external override fun sramWrite(handle: Long, data: ByteArray): Int
    external override fun sramDirty(handle: Long): Boolean
    /**
     * A null result with an OK status still fails: FruitCore then throws a STATE error.
     */
    external override fun stateSave(handle: Long, status: IntArray): ByteArray?
    external override fun stateLoad(handle: Long, data: ByteArray): Int

    // Fig-specific extensions: discs, memory cards and pads
    external fun createDisc(disc: Long, status: IntArray): Long
    external fun cardSize(handle: Long, slot: Int): Int
    external fun cardRead(handle: Long, slot: Int): ByteArray?
    external fun cardWrite(handle: Long, slot: Int, data: ByteArray): Int
    external fun cardDirty(handle: Long, slot: Int): Boolean
    external fun cardInsert(handle: Long, slot: Int, inserted: Boolean)
    external fun discId(handle: Long): String?
    external fun openDisc(names: String, fds: IntArray): Long
    external fun freeDisc(disc: Long)
    external fun setDisc(handle: Long, disc: Long): Int
    external fun setPad(handle: Long, port: Int, kind: Int)
    external fun setAxes(handle: Long, port: Int, axes: ShortArray)
    external fun padAnalog(handle: Long, port: Int): Boolean
    external fun rumble(handle: Long, port: Int, out: IntArray)
}
