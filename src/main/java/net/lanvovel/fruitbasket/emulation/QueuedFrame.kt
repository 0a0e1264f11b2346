package net.lanvovel.fruitbasket.emulation

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max

/**
 * One emulated frame in the queued pipeline: a pooled slot shuttling between the emulation
 * thread (the producer) and the audio + display hand-off (the consumers).
 *
 * The video pixels are copied into [pixels] (owned, packed RGBA) by [setPicture], so the
 * consumers read the slot's own bytes. The audio is copied the same way; its storage grows to
 * the largest frame seen, then stops allocating ([appendAudio]).
 *
 * Ownership of a slot moves through [FrameQueue]'s lock.
 */
class QueuedFrame(capacityBytes: Int) {
    /** Packed owned RGBA8888 (stride = [width] * 4), stable across a shuttle. */
    val pixels: ByteBuffer = ByteBuffer.allocateDirect(capacityBytes).order(ByteOrder.nativeOrder())

    /** Copy [src] (packed RGBA, dimensions [width] x [height]) into [pixels] and record its dims. */
    fun setPicture(src: ByteBuffer, width: Int, height: Int) {
        // capacityBytes must cover width * height * 4, or put overflows; for example, 256 x 224
        // needs 229,376 bytes.
        pixels.clear()
        // The duplicate keeps src's position unchanged, and the limit copies exactly one frame.
        pixels.put(src.duplicate().apply { limit(position() + width * height * 4) })
        pixels.flip()
        this.width = width
        this.height = height
    }

    /** Dimensions of the picture held in [pixels]. */
    var width = 0
        private set
    var height = 0
        private set

    /** Per-frame flag the producer sets for the consumer. */
    var signal = false

    /** Stereo 16-bit audio storage, grown on demand and then reused for life. */
    var audio = ShortArray(1024 * 2)
        /**
         * It starts at 1024 stereo frames, which is 2048 shorts.
         */
        private set

    /** Stereo frames currently valid in [audio]. */
    var audioFrames = 0
        private set

    /** Start this slot's audio for a fresh tick. Allocates nothing. */
    fun clearAudio() {
        // Old samples stay in place, but everything past audioFrames is ignored.
        audioFrames = 0
    }

    /** Append [frames] stereo frames from the interleaved [src]. Grows storage only on surge. */
    fun appendAudio(src: ShortArray, frames: Int) {
        val needed = (audioFrames + frames) * 2
        // Growth at least doubles and keeps existing samples. With size 2048, 900 frames held and
        // 300 more arriving, 2400 is needed and the new size is 4096.
        if (needed > audio.size) audio = audio.copyOf(max(needed, audio.size * 2))
        // src must hold frames * 2 interleaved shorts; they land right after the samples already
        // held.
        src.copyInto(audio, audioFrames * 2, 0, frames * 2)
        audioFrames += frames
    }
}
