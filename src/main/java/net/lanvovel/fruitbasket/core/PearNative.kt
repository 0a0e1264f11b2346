/*
 * Binds the pear Nintendo DS core's JNI entry points: the NativeCore methods, each keyed by the
 * handle create returns, plus touch, lid and screen-layout calls made by PearCore. PearCore
 * fetches screens once into a 21-int array and reports a lifted stylus as setTouch(down=false, 0,
 * 0).
 */
package net.lanvovel.fruitbasket.core

import java.nio.ByteBuffer

/** JNI boundary for the `pear` NDS core. Symbols in `libfbandroid.so`; loaded once by [NativeLib]. */
object PearNative : NativeCore {
    init {
        // Loads the shared library first, so every external here is bound when it is first called.
        NativeLib.ensureLoaded()
    }
    override external fun abiVersion(): Int
    override external fun abiMinor(): Int
    override external fun create(rom: ByteArray, bios: ByteArray?, status: IntArray): Long
    override external fun destroy(handle: Long)
    override external fun reset(handle: Long): Int
    override external fun runFrame(handle: Long): Int
    override external fun setInput(handle: Long, port: Int, mask: Int)
    override external fun copyFramebuffer(handle: Long, dst: ByteBuffer): Int
    override external fun display(handle: Long, out: IntArray)
    override external fun frameSize(handle: Long, out: IntArray)
    override external fun info(handle: Long, out: IntArray)
    override external fun stateSave(handle: Long, status: IntArray): ByteArray?
    override external fun stateLoad(handle: Long, data: ByteArray): Int
    override external fun sramSize(handle: Long): Int
    override external fun sramRead(handle: Long): ByteArray?
    override external fun sramWrite(handle: Long, data: ByteArray): Int
    override external fun sramDirty(handle: Long): Boolean
    override external fun audioRead(handle: Long, out: ShortArray, maxFrames: Int): Int

    // NDS-only methods, outside [NativeCore].
    external fun setTouch(handle: Long, down: Boolean, x: Int, y: Int)
    /**
     * Forwards PearCore.setLid's flag unchanged; like touch and screens, it is outside the
     * NativeCore contract.
     */
    external fun setLid(handle: Long, closed: Boolean)
    // Fills [out] with the screen layouts (see PearCore.screens).
    external fun screens(handle: Long, out: IntArray)
}
