/*
 * Binds the Cherry core's native functions as JNI entries, one for each NativeCore operation plus
 * createNamed. Every call except create, createNamed and the two ABI queries takes a handle
 * returned by one of the create calls.
 */
package net.lanvovel.fruitbasket.core

import java.nio.ByteBuffer

internal object CherryNative : NativeCore {
    /**
     * The library loads in init, so it is in place before the first external call on this object
     * runs.
     */
    init { NativeLib.ensureLoaded() }

    external override fun create(rom: ByteArray, bios: ByteArray?, status: IntArray): Long
    /** Create that also hands the ROM's file name to the core. */
    external fun createNamed(rom: ByteArray, fileName: String, status: IntArray): Long
    external override fun destroy(handle: Long)
    external override fun runFrame(handle: Long): Int
    external override fun frameSize(handle: Long, out: IntArray)
    external override fun display(handle: Long, out: IntArray)
    external override fun copyFramebuffer(handle: Long, dst: ByteBuffer): Int
    external override fun audioRead(handle: Long, out: ShortArray, maxFrames: Int): Int
    external override fun setInput(handle: Long, port: Int, mask: Int)
    external override fun sramSize(handle: Long): Int
    external override fun sramRead(handle: Long): ByteArray
    external override fun sramWrite(handle: Long, data: ByteArray): Int
    /**
     * The status array carries the save's result code, because the return value holds the state
     * bytes.
     */
    external override fun stateSave(handle: Long, status: IntArray): ByteArray
    external override fun stateLoad(handle: Long, data: ByteArray): Int
    external override fun reset(handle: Long): Int
    external override fun sramDirty(handle: Long): Boolean
    external override fun info(handle: Long, out: IntArray)
    external override fun abiVersion(): Int
    external override fun abiMinor(): Int
}
