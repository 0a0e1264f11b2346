/*
 * Binds the N64 core's native functions through JNI, in the same pattern as the other core
 * objects. StarfruitCore is the shown caller of the N64-only members and passes its own handle
 * into each one. gameId is read once, when StarfruitCore is constructed. The Int results of
 * setExpansion and cardWrite are passed through CoreError.check. rumble fills a two-element array
 * that StarfruitCore keeps and reuses.
 */
package net.lanvovel.fruitbasket.core

import java.nio.ByteBuffer

/** JNI-backed N64 core. Inherits the bridge surface from NativeCore
 *  plus the N64-only peripheral calls (setPak / setExpansion / setAxes /
 *  rumble / cardRead / cardWrite / cardDirty). */
object StarfruitNative : NativeCore {
    init {
        // This must run before any external call below, or JNI cannot resolve the methods.
        NativeLib.ensureLoaded()
    }

    // ─ Static lifecycle / queries ────────────────────────────────
    external override fun abiVersion(): Int
    external override fun abiMinor(): Int
    external override fun create(rom: ByteArray, bios: ByteArray?, status: IntArray): Long
    external override fun destroy(handle: Long)
    external override fun reset(handle: Long): Int

    // ─ Per-frame execution ───────────────────────────────────────
    external override fun runFrame(handle: Long): Int
    external override fun copyFramebuffer(handle: Long, dst: ByteBuffer): Int
    external override fun audioRead(
        handle: Long,
        out: ShortArray,
        maxFrames: Int
    ): Int

    // ─ Info, frame size and display ──────────────────────────────
    external override fun info(handle: Long, out: IntArray)
    external override fun frameSize(handle: Long, out: IntArray)
    external override fun display(handle: Long, out: IntArray)

    // ─ Input ─────────────────────────────────────────────────────
    external override fun setInput(handle: Long, port: Int, mask: Int)

    // ─ Save RAM ──────────────────────────────────────────────────
    external override fun sramSize(handle: Long): Int
    external override fun sramRead(handle: Long): ByteArray
    external override fun sramWrite(handle: Long, data: ByteArray): Int
    external override fun sramDirty(handle: Long): Boolean

    // ─ Save states ───────────────────────────────────────────────
    external override fun stateSave(handle: Long, status: IntArray): ByteArray?
    external override fun stateLoad(handle: Long, data: ByteArray): Int

    // ─ N64 peripherals ───────────────────────────────────────────
    external fun gameId(handle: Long): String
    /**
     * The caller passes N64Pak.kind here, not the enum itself, because only a plain Int crosses
     * the JNI boundary.
     */
    external fun setPak(handle: Long, port: Int, kind: Int)
    external fun setExpansion(handle: Long, on: Boolean): Int
    external fun setAxes(handle: Long, port: Int, axes: ShortArray)
    /**
     * The results are written into out. StarfruitCore passes an IntArray(2) and treats any
     * non-zero entry as active rumble.
     */
    external fun rumble(handle: Long, port: Int, out: IntArray)
    external fun cardRead(handle: Long, slot: Int): ByteArray
    /**
     * The returned Int is a status code, which StarfruitCore hands to CoreError.check.
     */
    external fun cardWrite(handle: Long, slot: Int, data: ByteArray): Int
    external fun cardDirty(handle: Long, slot: Int): Boolean
}
