package net.lanvovel.fruitbasket.emulation

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** Bounded stereo S16 ring buffer. The emulation thread writes (frames that don't fit
 *  are dropped), the audio thread reads (underrun -> silence). */
class AudioRing(val capacityFrames: Int) {
    /**
     * Indices and counts are in frames. Storage offsets are frames × 2 shorts.
     */
    private val storage = ShortArray(capacityFrames * 2)
    private var readIndex = 0
    private var count = 0 // frames currently buffered
    private val lock = ReentrantLock()

    /** Frames currently buffered (frames = stereo pairs). */
    val bufferedFrames: Int
        get() = lock.withLock { count }

    /** Write up to `frames` (frames*2 samples) from `src`. Returns frames actually written. */
    fun write(src: ShortArray, frames: Int): Int =
        lock.withLock {
            // Excess frames are dropped, never overwriting unread ones. With capacity 12,000,
            // count 11,900 and 240 offered, 100 are written.
            val writeCount = minOf(frames, capacityFrames - count)
            var srcPos = 0
            // Writing starts just past the buffered frames. With capacity 10, readIndex 8 and
            // count 4, dst is 2.
            var dst = (readIndex + count) % capacityFrames
            var remaining = writeCount
            while (remaining > 0) {
                // Each run stops at the end of storage, so a write takes at most two copies.
                val run = minOf(remaining, capacityFrames - dst)
                System.arraycopy(src, srcPos, storage, dst * 2, run * 2)
                srcPos += run * 2
                dst = (dst + run) % capacityFrames
                remaining -= run
            }
            count += writeCount
            writeCount
        }

    /** Drop oldest frames until at most `keep` remain (bounds latency on a burst/skip). */
    fun trim(keep: Int) =
        lock.withLock {
            if (count > keep) {
                // Only the read position moves. Skipped samples are left in storage to be
                // overwritten.
                readIndex = (readIndex + (count - keep)) % capacityFrames
                count = keep
            }
        }

    /** Read exactly `frames` frames into `out`; pads with silence on underrun.
     *  Never blocks the audio thread: if the emulation thread holds the lock it returns
     *  silence rather than stalling the period. Returns frames actually read. */
    fun read(out: ShortArray, frames: Int): Int {
        if (!lock.tryLock()) {
            out.fill(0, 0, frames * 2)
            return 0
        }
        try {
            val avail = minOf(frames, count)
            var outPos = 0
            var src = readIndex
            var remaining = avail
            while (remaining > 0) {
                val run = minOf(remaining, capacityFrames - src)
                System.arraycopy(storage, src * 2, out, outPos * 2, run * 2)
                outPos += run
                src = (src + run) % capacityFrames
                remaining -= run
            }
            readIndex = (readIndex + avail) % capacityFrames
            count -= avail
            // Zero the tail so out always holds exactly frames × 2 valid samples.
            if (avail < frames) out.fill(0, avail * 2, frames * 2)
            return avail
        } finally {
            lock.unlock()
        }
    }
}
