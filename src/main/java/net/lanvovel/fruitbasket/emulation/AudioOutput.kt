/*
 * Plays emulator audio through an Android AudioTrack. The producer fills ring, and a dedicated
 * pump thread drains it in 240-frame chunks (5 ms at 48 kHz) into a low-latency streaming track.
 * The volatile running and paused flags carry control from start, pause, resume and stop to that
 * thread. stop releases the track, so a later start builds a fresh one.
 */
package net.lanvovel.fruitbasket.emulation

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Process
import android.util.Log

class AudioOutput {
    /**
     * The ring holds 48,000 / 4 = 12,000 frames. Any burst beyond that is dropped by
     * AudioRing.write.
     */
    val ring = AudioRing(capacityFrames = SAMPLE_RATE / 4) // 250 ms of headroom

    private var track: AudioTrack? = null
    private var thread: Thread? = null
    @Volatile private var running = false
    @Volatile private var paused = false

    fun start() {
        if (track != null) return
        val format =
            AudioFormat.Builder()
                .setSampleRate(SAMPLE_RATE)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                .build()
        val minBytes =
            AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
        val t =
            try {
                AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build(),
                    )
                    .setAudioFormat(format)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                    .setBufferSizeInBytes(maxOf(minBytes * 2, CHUNK_FRAMES * 4 * 4))
                    .build()
            } catch (e: Exception) {
                Log.e(TAG, "AudioTrack: $e")
                // Returning here leaves track null, so a later start can try again.
                return
            }
        track = t
        // running is set before the thread starts, or pump would exit at once.
        running = true
        t.play()
        thread = Thread({ pump(t) }, TAG).apply { start() }
    }

    private fun pump(t: AudioTrack) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        val chunk = ShortArray(CHUNK_FRAMES * 2)
        while (running) {
            if (paused) {
                Thread.sleep(10); continue
            }
            // read always fills the whole chunk and pads it with silence, so the blocking write
            // paces this loop to the playback rate.
            ring.read(chunk, CHUNK_FRAMES)
            val n = t.write(chunk, 0, chunk.size, AudioTrack.WRITE_BLOCKING)
            if (n < 0) {
                Log.e(TAG, "write: $n"); Thread.sleep(10)
            }
        }
    }

    fun pause() {
        paused = true
        track?.pause()
    }

    fun resume() {
        paused = false
        track?.play()
    }

    fun stop() {
        running = false
        thread?.join(500)
        thread = null
        // The track is flushed before release so that queued audio is discarded.
        track?.let { it.pause(); it.flush(); it.release() }
        track = null
    }

    companion object {
        const val SAMPLE_RATE = 48_000

        private const val TAG = "FruitBasket.audio"
        private const val CHUNK_FRAMES = 240
    }
}
