/*
 * Declares the JNI entry points of the Game Boy Advance core, which GbaCore uses for the shared
 * NativeCore calls and for its clock and solar-sensor controls. GbaCore calls setRtc right after
 * creation and again after every loadState.
 */
package net.lanvovel.fruitbasket.core

import java.nio.ByteBuffer

/** JNI bindings for the Gba (Game Boy Advance) domain. */
internal object GbaNative : NativeCore {
    /**
     * Loads the native library on first use of this object, before any external call.
     */
    init {
        NativeLib.ensureLoaded()
    }

    external override fun abiVersion(): Int
    external override fun abiMinor(): Int
    external override fun create(
        rom: ByteArray,
        bios: ByteArray?,
        status: IntArray,
    ): Long
    external override fun destroy(handle: Long)
    external override fun reset(handle: Long): Int
    external override fun runFrame(handle: Long): Int
    external override fun frameSize(handle: Long, out: IntArray)
    external override fun info(handle: Long, out: IntArray)
    external override fun display(handle: Long, out: IntArray)
    external override fun copyFramebuffer(handle: Long, dst: ByteBuffer): Int
    external override fun audioRead(handle: Long, out: ShortArray, maxFrames: Int): Int
    external override fun setInput(handle: Long, port: Int, mask: Int)
    external override fun sramSize(handle: Long): Int
    external override fun sramRead(handle: Long): ByteArray?
    external override fun sramWrite(handle: Long, data: ByteArray): Int
    /**
     * FruitCore.sramDirty reads this on each access, with no caching on the Kotlin side.
     */
    external override fun sramDirty(handle: Long): Boolean
    external override fun stateSave(handle: Long, status: IntArray): ByteArray?
    external override fun stateLoad(handle: Long, data: ByteArray): Int

    // Game Boy Advance-specific extensions
    external fun setRtc(handle: Long, localUnixSecs: Long)
    external fun setSunLevel(handle: Long, level: Int)
}
