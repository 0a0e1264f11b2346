package net.lanvovel.fruitbasket.core

import java.nio.ByteBuffer

/** JNI-backed core. Inherits the bridge surface from NativeCore; no
 *  core-specific calls, but a typed handle keeps Kotlin call sites
 *  clear about which engine they're talking to. */
object PlumNative : NativeCore {
    /**
     * Loading the library in init means the first use of this object loads it before any external
     * method here is bound and called.
     */
    init {
        NativeLib.ensureLoaded()
    }

    // ─ Static lifecycle / queries ────────────────────────────────
    external override fun abiVersion(): Int
    external override fun abiMinor(): Int
    /**
     * The returned handle is what every other call here takes; destroy is the matching release.
     */
    external override fun create(rom: ByteArray, bios: ByteArray?, status: IntArray): Long
    external override fun destroy(handle: Long)
    external override fun reset(handle: Long): Int

    // ─ Per-frame execution ───────────────────────────────────────
    external override fun runFrame(handle: Long): Int
    /**
     * Returns an Int result instead of filling a new buffer, so the caller owns and reuses dst.
     */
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
}
