/*
 * Binds the crabapple NES core's JNI entry points: the NativeCore methods, each keyed by the Long
 * handle that create returns, plus the Zapper and cheat calls that NesCore makes.
 */
package net.lanvovel.fruitbasket.core

import java.nio.ByteBuffer

/** JNI boundary for the `crabapple` NES core.
 *  The symbols live in `libfbandroid.so`, loaded once by [NativeLib]. */
object NesNative : NativeCore {
    /**
     * Touching NativeLib loads libfbandroid.so before any external below is called; an unbound
     * external would throw UnsatisfiedLinkError.
     */
    init {
        NativeLib.ensureLoaded()
    } // single consolidated engine .so
    override external fun abiVersion(): Int
    override external fun abiMinor(): Int
    /**
     * status is an array handed in for the native side to report through, alongside the returned
     * handle.
     */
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

    // NES-only: Zapper + cheats. Methods outside [NativeCore].
    external fun setZapper(handle: Long, present: Boolean, x: Int, y: Int, trigger: Boolean)
    /**
     * NesCore.setCheats joins its codes with newlines and pairs this result with rejected[0], the
     * count of refused lines.
     */
    external fun setCheats(handle: Long, codes: String, rejected: IntArray): Int
}
