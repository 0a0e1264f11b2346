package net.lanvovel.fruitbasket.core

import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A running emulation core for one [Fruit], owning a native handle that
 *  [close] releases. */
abstract class FruitCore protected constructor(
    val fruit: Fruit,
    handle: Long,
) : AutoCloseable {

    /**
     * The handle is created before the primary constructor runs, so a failed create throws before
     * any field or init block runs.
     */
    protected constructor(fruit: Fruit, rom: ByteArray, bios: ByteArray? = null) :
        this(fruit, create(fruit.native, rom, bios))

    /**
     * Read once, because fruit.native is a when-getter evaluated on every access.
     */
    private val nativeCore: NativeCore = fruit.native
    protected val native: NativeCore get() = nativeCore

    protected var handle: Long = handle
        private set

    val info: CoreInfo
    val display: CoreDisplay

    /** Reusable scratch buffers; [pixels] is sized for the display's
     *  largest framebuffer, so frame reads allocate nothing. */
    private val ints = IntArray(7)
    /**
     * Four bytes per pixel at the largest size; for example, 240×160 gives 153,600 bytes.
     */
    private val pixels: ByteBuffer

    /** Additional screens for multi-screen systems, empty for the rest. */
    open val screens: List<CoreScreen> get() = emptyList()

    /**
     * Every native call overwrites ints, so info is built from it before display refills it.
     */
    init {
        nativeCore.info(handle, ints)
        info = CoreInfo(ints)
        nativeCore.display(handle, ints)
        display = CoreDisplay.from(ints)
        pixels = ByteBuffer.allocateDirect(
            display.maxWidth * display.maxHeight * 4
        ).order(ByteOrder.nativeOrder())
    }

    /** The current (width, height) of the framebuffer. */
    val frameSize: Pair<Int, Int>
        get() {
            nativeCore.frameSize(handle, ints)
            return ints[0] to ints[1]
        }

    fun reset() = CoreError.check(nativeCore.reset(handle))

    /** Runs one frame. */
    fun runFrame() = CoreError.check(nativeCore.runFrame(handle))

    /** The last frame's pixels, in one buffer reused on every call: valid
     *  only until the next [framebuffer] call. Throws
     *  [IllegalStateException] when the native copy reports failure. */
    fun framebuffer(): ByteBuffer {
        // n is the byte count written, and a negative value means failure. The Buffer casts keep
        // clear and limit bound to Buffer's own methods on every JDK level.
        val n = nativeCore.copyFramebuffer(handle, pixels)
        check(n >= 0) { "framebuffer larger than the display's max size" }
        (pixels as Buffer).clear()
        (pixels as Buffer).limit(n)
        // Position is 0 and limit is n, so readers see only this frame's bytes.
        return pixels
    }

    /** Reads up to [maxFrames] stereo frames into [out]. */
    fun readAudio(out: ShortArray, maxFrames: Int = out.size / 2): Int =
        nativeCore.audioRead(handle, out, maxFrames)

    /** [mask] is the core-defined button bitmask for [port]. */
    fun setInput(port: Int, mask: InputMask) = nativeCore.setInput(handle, port, mask.raw)

    /**
     * The default does nothing, for cores without touch input.
     */
    open fun setTouch(point: Pair<Int, Int>?) {}

    val sramSize: Int get() = nativeCore.sramSize(handle)

    /** The cart's current battery save, or null when it has none. */
    fun readSram(): ByteArray? = nativeCore.sramRead(handle)

    fun writeSram(data: ByteArray) = CoreError.check(nativeCore.sramWrite(handle, data))

    /** Whether the native core reports unsaved battery-save changes. */
    val sramDirty: Boolean get() = nativeCore.sramDirty(handle)

    /** A full save state. */
    @Throws(CoreException::class)
    fun saveState(): ByteArray {
        val status = IntArray(1)
        val bytes = nativeCore.stateSave(handle, status)
        // The native status is checked first so its error wins. A null result with a zero status
        // becomes a STATE error.
        CoreError.check(status[0])
        if (bytes == null) throw CoreException(CoreError.STATE)
        return bytes
    }

    /** Restores a state previously produced by [saveState]. */
    open fun loadState(data: ByteArray) =
        CoreError.check(nativeCore.stateLoad(handle, data))

    /**
     * 0 is never a live handle, because checkCreated rejects it.
     */
    val isClosed: Boolean get() = handle == 0L

    override fun close() {
        // The guard makes close idempotent, so destroy runs at most once per handle.
        if (handle != 0L) {
            nativeCore.destroy(handle)
            handle = 0L
        }
    }

    companion object {
        /** Creates a native handle, throwing on failure. */
        internal fun create(native: NativeCore, rom: ByteArray, bios: ByteArray?): Long {
            val status = IntArray(1)
            return checkCreated(native.create(rom, bios, status), status[0])
        }

        /** Throws a [CoreException] for a zero handle; a zero [status] is
         *  reported as a ROM error. */
        internal fun checkCreated(h: Long, status: Int): Long {
            if (h == 0L) {
                // A zero handle with zero status still throws, and is reported as a ROM error.
                val s = if (status != CoreError.OK) status else CoreError.ROM.status
                throw CoreException(CoreError.of(s), s)
            }
            return h
        }
    }
}
