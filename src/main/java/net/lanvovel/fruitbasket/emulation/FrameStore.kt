package net.lanvovel.fruitbasket.emulation

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * One core frame in tightly packed RGBA8888 (stride = [width] * 4), guarded by a generation
 * counter: every [publish] bumps it, so readers can tell whether anything new was stored since
 * the generation they already own.
 */
class FrameStore {
    private val lock = Any()
    private var pixels: ByteBuffer = ByteBuffer.allocateDirect(0)
    private var generation = 0L

    var width = 0
        private set
    var height = 0
        private set

    /** Store one clean frame. Runs on the producing thread. */
    fun publish(src: ByteBuffer, width: Int, height: Int) {
        val frameBytes = width * height * 4
        synchronized(lock) {
            // Storage only grows. A smaller frame reuses the larger buffer, and flip limits reads
            // to the bytes just written.
            if (pixels.capacity() < frameBytes) {
                pixels = ByteBuffer.allocateDirect(frameBytes).order(ByteOrder.nativeOrder())
            }
            pixels.clear()
            // The duplicate leaves the caller's position untouched. src must hold at least
            // frameBytes from its position, or the limit or put throws.
            pixels.put(src.duplicate().apply { limit(position() + frameBytes) })
            pixels.flip()
            this.width = width
            this.height = height
            generation++
        }
    }

    /**
     * Hand [body] a duplicate of the current frame and return its generation. When nothing was
     * published since [since], or no frame exists yet (width 0), [body] is not invoked and
     * [since] is returned. [body] runs while the lock is held.
     */
    fun read(since: Long, body: (src: ByteBuffer, width: Int, height: Int) -> Unit): Long =
        synchronized(lock) {
            // generation starts at 0, so a reader passing 0 before any publish gets 0 back and
            // body never runs.
            if (generation == since || width <= 0) return since
            // The duplicate shares contents with the store, so src is only meaningful inside body;
            // a later publish overwrites it.
            body(pixels.duplicate(), width, height)
            generation
        }
}
