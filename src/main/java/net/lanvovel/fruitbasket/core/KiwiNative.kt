/*
 * Binds the Kiwi core's JNI functions: the NativeCore set plus region and six-button setters, each
 * taking the handle that create returns.
 */
package net.lanvovel.fruitbasket.core

import java.nio.ByteBuffer

/** The Kiwi core's symbols. Same ABI shape as every other fruit. */
object KiwiNative : NativeCore {
    /**
     * Runs on first access to the object, so the native library is loaded before any of its
     * external functions is resolved.
     */
    init {
        NativeLib.ensureLoaded()
    }

    override external fun abiVersion(): Int
    override external fun abiMinor(): Int
    /**
     * status is an out array that the native side fills alongside the returned handle.
     */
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

    /**
     * KiwiCore calls both setters in its init, right after the base constructor has created the
     * handle.
     */
    external fun setRegion(handle: Long, us: Boolean)
    external fun setSixButton(handle: Long, on: Boolean)
}
