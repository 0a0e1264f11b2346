package net.lanvovel.fruitbasket.emulation

import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.util.Log
import android.view.Choreographer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import net.lanvovel.fruitbasket.core.CoreError
import net.lanvovel.fruitbasket.core.CoreException
import net.lanvovel.fruitbasket.core.FruitCore
import net.lanvovel.fruitbasket.core.InputMask

/**
 * Drives the core on a background thread at the game's own frame rate.
 *
 * Two pacing sources:
 *
 * - **No frame queue** (the default): a Handler thread woken by the Choreographer, running
 *   `fps × (dt)` frames per vsync and presenting only the last.
 * - **With a [FrameQueue]**: a producer thread emulates and fills frame buffers, and a *vsync*
 *   thread drains them, gated on Choreographer ticks. Queue underrun repeats the last image.
 *
 * Audio is written into [AudioRing].
 *
 * **Threading contract.** Everything that touches `core` (run, jobs, save/load, inputs) executes
 * on `producer` (queue mode) or the handler thread (no-queue mode). Other threads communicate only
 * through the flag/job fields guarded by `lock`, the input array, and the [frames], [audio], and
 * [queue] members. Both emulation threads raise themselves to urgent display priority.
 */
class EmulationLoop(
    val core: FruitCore,
    val audio: AudioRing,
    val queueDepth: Int = 0,
) : Choreographer.FrameCallback {

    companion object {
        private const val TAG = "FruitBasket.loop"
        private const val SCRATCH_FRAMES = 1024
        private const val IDLE_WAIT_MS = 50L
        private const val REWIND_INTERVAL = 2L   // a rewind snapshot every 2 frames
    }

    val frames = FrameStore()
    /** FrameQueue present iff [queueDepth] > 0 — decouples CPU emulation from display vsync. */
    val queue: FrameQueue? = if (queueDepth > 0)
        /**
         * Four bytes per pixel at the largest display size. For example, 256×240 gives 245,760
         * bytes per buffer.
         */
        FrameQueue(queueDepth, core.display.maxWidth * core.display.maxHeight * 4) else null

    // Lock-guarded state.
    private val lock = Any()
    private val input = Array(4) { InputMask.NONE }
    private var turbo = InputMask.NONE
    private var pausedFlag = false
    private var fastForwardFlag = false
    private var rewindingFlag = false
    private var rewindFrames = 0
    private val jobs = ArrayList<(FruitCore) -> Unit>()
    /**
     * Two shorts per audio frame, so SCRATCH_FRAMES frames fit in one read.
     */
    private val scratch = ShortArray(SCRATCH_FRAMES * 2)

    // Loop state.
    private val fps = core.info.fps         // used for frame pacing
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var choreographer: Choreographer? = null
    private var producer: Thread? = null
    @Volatile private var running = false
    private var lastNanos = 0L
    private var owed = 0.0
    private var frameCount = 0L
    private var rewindRing: RewindRing? = null
    private var shownSignal = false

    /**
     * Evaluated on the emulation thread after emulated frames; whether the picture carries a
     * signal. Changes of the result are reported through [onSignal].
     */
    var frameSignal: ((FruitCore) -> Boolean)? = null
    /** Called (off the main thread) when the signal state flips. */
    @Volatile var onSignal: ((Boolean) -> Unit)? = null
    /** Called on the emulation thread when the core fails to run a frame; loop has auto-paused. */
    @Volatile var onError: ((CoreError) -> Unit)? = null

    var paused: Boolean
        get() = synchronized(lock) { pausedFlag }
        set(v) { synchronized(lock) { pausedFlag = v }; queue?.wake() }

    /** 2× frames per vsync; audio is kept from only every other fast-forwarded frame. */
    var fastForward: Boolean
        get() = synchronized(lock) { fastForwardFlag }
        set(v) { synchronized(lock) { fastForwardFlag = v } }

    // ---- Rewind ----

    /** Arm the rewind ring (budget bytes) or tear it down (null), on the emulation thread. */
    fun setRewindRecording(budgetBytes: Int?) = perform {
        rewindRing = budgetBytes?.let { RewindRing(it) }
        publishRewindFrames()
    }

    /** Empties the rewind ring; call on the emulation thread. */
    fun clearRewindOnLoopThread() {
        rewindRing?.clear()
        publishRewindFrames()
    }

    /** Mirrors the number of frames covered by the ring into lock-guarded state. */
    private fun publishRewindFrames() {
        // For example, 300 snapshots count as 600 frames, which reads as 10.0 seconds at 60 fps.
        val kept = (rewindRing?.count ?: 0) * REWIND_INTERVAL.toInt()
        synchronized(lock) { rewindFrames = kept }
    }

    /** Held: step back through snapshots instead of advancing. */
    var rewinding: Boolean
        get() = synchronized(lock) { rewindingFlag }
        set(v) { synchronized(lock) { rewindingFlag = v }; queue?.wake() }

    /** Seconds of history currently buffered — drives the overlay readout. */
    val rewindSecondsKept: Double
        get() = synchronized(lock) { rewindFrames } / fps

    /** Sets the held buttons for [port]; ports outside the input array are ignored. */
    fun setInput(mask: InputMask, port: Int = 0) {
        synchronized(lock) { if (port < input.size) input[port] = mask }
    }

    /** Turbo buttons on port 0 are released on alternating pairs of frames. */
    fun setTurbo(mask: InputMask) { synchronized(lock) { turbo = mask } }

    /** Run [job] on the emulation thread — the only thread allowed to touch [core]. */
    fun perform(job: (FruitCore) -> Unit) {
        synchronized(lock) { jobs += job }
        queue?.wake()
    }

    /**
     * Run [job] on the emulation thread and wait for it, returning false if it timed out or the
     * loop isn't running.
     */
    fun performSync(timeoutMs: Long = 2000, job: (FruitCore) -> Unit): Boolean {
        val done = CountDownLatch(1)
        // finally counts down even if the job throws, so the waiter isn't held until the timeout.
        val wrapped: (FruitCore) -> Unit = { core -> try { job(core) } finally { done.countDown() } }
        if (queue != null) {
            // Queue mode: without a producer thread nothing would run the job.
            if (producer == null) return false
            perform(wrapped)
        } else {
            val h = handler ?: return false
            h.post { wrapped(core) }
        }
        // A timed-out job stays queued or posted and may still run later.
        return done.await(timeoutMs, TimeUnit.MILLISECONDS)
    }

    fun start() {
        if (thread != null) return // idempotent
        val t = HandlerThread(
            if (queue == null) "FruitBasket.emulation" else "FruitBasket.vsync",
            Process.THREAD_PRIORITY_DISPLAY,
        )
        t.start()
        val h = Handler(t.looper)
        thread = t
        handler = h
        // Set before the producer starts so its while loop doesn't exit at once.
        running = true
        if (queue != null) {
            producer = Thread({ produce() }, "FruitBasket.emulation").apply { start() }
        }
        // Block until bound: a Choreographer must be obtained on a Looper thread.
        val bound = CountDownLatch(1)
        h.post {
            urgentPriority()
            choreographer = Choreographer.getInstance()
            choreographer!!.postFrameCallback(this)
            bound.countDown()
        }
        // Waits without a timeout until the Choreographer is bound on the handler thread.
        bound.await()
    }

    /** Raise the calling thread to urgent display priority; a refusal is only logged. */
    private fun urgentPriority() {
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY)
        } catch (e: Exception) {
            Log.w(TAG, "urgent display priority refused: $e")
        }
    }

    fun stop() {
        val h = handler ?: return
        val t = thread
        val done = CountDownLatch(1)
        h.post {
            running = false
            choreographer?.removeFrameCallback(this)
            // In no-queue mode the handler thread is the only job runner, so pending jobs run here
            // before it quits. In queue mode the producer drains them on exit.
            if (queue == null) for (job in takeJobs()) job(core) // never strand a save waiter
            done.countDown()
        }
        // Shutdown proceeds even if the handler thread doesn't answer within 2 seconds.
        done.await(2, TimeUnit.SECONDS)
        producer?.let { p ->
            queue?.wake() // unblock producer waits so it sees running == false
            p.join(2000)
        }
        // Clearing these fields lets start() run again.
        producer = null
        t?.quitSafely()
        t?.join(2000)
        thread = null
        handler = null
    }

    /**
     * The list is copied and cleared under the lock so jobs run without holding it. Jobs added
     * meanwhile wait for the next round.
     */
    private fun takeJobs(): List<(FruitCore) -> Unit> = synchronized(lock) {
        ArrayList(jobs).also { jobs.clear() }
    }

    private class Flags(
        val ports: Array<InputMask>,
        val turbo: InputMask,
        val paused: Boolean,
        val ff: Boolean,
        val rew: Boolean,
    )

    private fun flags(): Flags = synchronized(lock) {
        /**
         * The input array is copied so a concurrent setInput can't change ports mid-frame.
         */
        Flags(input.copyOf(), turbo, pausedFlag, fastForwardFlag, rewindingFlag)
    }

    /** How many frames this vsync owes, carrying the fractional remainder (cap 3). */
    private fun owedFrames(frameTimeNanos: Long, isPaused: Boolean): Int {
        // The fractional remainder in owed carries across vsyncs. At 60 fps on a 120 Hz display
        // each tick adds 0.5, so ticks alternate between 0 and 1 frames. The first tick and paused
        // ticks owe nothing and reset the carry, so resuming doesn't catch up on time spent
        // paused.
        val last = lastNanos
        lastNanos = frameTimeNanos
        if (last == 0L || isPaused) owed = 0.0
        else {
            val elapsed = (frameTimeNanos - last) / 1_000_000_000.0
            // The cap of 3 bounds catch-up after a stall. A 1-second hitch at 60 fps owes 3
            // frames, not 60.
            owed = minOf(owed + elapsed * fps, 3.0)
        }
        val whole = owed.toInt()
        owed -= whole
        return whole
    }

    override fun doFrame(frameTimeNanos: Long) {
        if (!running) return
        // A Choreographer callback fires once, so it is reposted before any early return.
        choreographer?.postFrameCallback(this)

        // Queue mode: the producer owns emulation; this thread only presents queued frames.
        queue?.let { return present(it, frameTimeNanos) }

        // Jobs run before flags are read, so a job that changes pause or rewind takes effect this
        // tick.
        for (job in takeJobs()) job(core)

        val f = flags()
        var n = owedFrames(frameTimeNanos, f.paused)
        // Doubling comes after owedFrames, so fast-forward can run up to 6 frames per vsync.
        if (f.ff) n *= 2
        // Paused or zero-owed ticks return before republish, so the last picture stays up.
        if (n <= 0) return

        // Rewind: step back instead of advancing.
        val ring = rewindRing
        if (f.rew && ring != null) {
            stepBack(ring, n)
            return
        }

        for (i in 0 until n) {
            // An error skips signal, republish and audio trim for this tick.
            if (!runOne(f, ring)) return // core erred and auto-paused; presentation stops
            // With fast-forward and n = 2, frame 0's audio is written and frame 1's is discarded.
            drainAudio(keep = !f.ff || i % 2 == 0) // fast-forward keeps every other frame's audio
        }
        frameSignal?.let { showSignal(it(core)) }
        republish()
        audio.trim(4800)
    }

    /** Consumer side: drain queued frames up to the owed count, then trim the audio ring. */
    private fun present(queue: FrameQueue, frameTimeNanos: Long) {
        val f = flags()
        val n = owedFrames(frameTimeNanos, f.paused)
        if (n <= 0) return
        if (f.rew && rewindRing != null) {
            // The producer owns the core; hand it the step request and wake it.
            synchronized(lock) { rewindSteps += n }
            queue.wake()
            return
        }
        for (i in 0 until n) {
            // Nothing to present leaves the previous frame on screen.
            val frame = queue.take() ?: break // underrun: hold the last image
            showAndPlay(queue, frame, keepAudio = true)
            if (f.ff) { // fast-forward adds video, never audio — match the frame-rate loop
                val next = queue.take()
                if (next != null) showAndPlay(queue, next, keepAudio = false)
            }
        }
        audio.trim(4800)
    }

    /** Publish one queued frame's picture, audio and signal, then recycle it. */
    private fun showAndPlay(queue: FrameQueue, frame: QueuedFrame, keepAudio: Boolean) {
        frames.publish(frame.pixels, frame.width, frame.height)
        if (keepAudio && frame.audioFrames > 0) audio.write(frame.audio, frame.audioFrames)
        frameSignal?.let { showSignal(frame.signal) }
        queue.recycle(frame)
    }

    /** Pump onSignal only when the state actually flips — never a call per presented frame. */
    private fun showSignal(on: Boolean) {
        if (on != shownSignal) {
            shownSignal = on
            onSignal?.invoke(on)
        }
    }

    // ---- Producer thread (queue mode) ----

    private var rewindSteps = 0 // guarded by lock; queue-mode rewind requests for the producer

    private fun produce() {
        urgentPriority()
        val q = queue!!
        while (running) {
            for (job in takeJobs()) job(core)
            val f = flags()
            // The core is producer-thread-only, so rewind step requests are served here.
            val steps = synchronized(lock) { rewindSteps.also { rewindSteps = 0 } }
            val ring = rewindRing
            if (steps > 0 && ring != null) {
                stepBack(ring, steps)
                continue
            }
            if (f.paused || f.rew && ring != null) {
                // Sleep until a flag change, job or rewind request without holding a frame. A held
                // rewind waits here for its steps, so nothing plays forward between them.
                while (running && (paused || rewinding && rewindRing != null) &&
                    synchronized(lock) { jobs.isEmpty() && rewindSteps == 0 }) {
                    q.idle(IDLE_WAIT_MS)
                }
                continue
            }
            val frame = q.obtain()
            if (frame == null) { // consumer is behind; wait for a free buffer
                q.awaitRoom(IDLE_WAIT_MS)
                continue
            }
            if (!runOne(f, ring)) { // paused itself after an error
                // The unused buffer goes back so the queue doesn't lose capacity after an error.
                q.giveBack(frame)
                continue
            }
            // Evaluated here because only the producer may touch core. The flag travels with the
            // frame to the vsync thread.
            frame.signal = frameSignal?.invoke(core) ?: false
            val (w, h) = core.frameSize
            frame.setPicture(core.framebuffer(), w, h)
            var drained: Int
            // A read that fills scratch completely may have left more samples behind, so reading
            // repeats until a short read.
            do {
                drained = core.readAudio(scratch, SCRATCH_FRAMES)
                if (drained > 0) frame.appendAudio(scratch, drained)
            } while (drained >= SCRATCH_FRAMES)
            q.push(frame)
        }
        // Jobs left after running drops still run, so performSync waiters return instead of timing
        // out.
        for (job in takeJobs()) job(core) // never strand a waiter
    }

    /** Advance the core one frame, applying input and recording rewind snapshots. */
    private fun runOne(f: Flags, ring: RewindRing?): Boolean {
        applyInput(f.ports, f.turbo)
        frameCount++
        try {
            core.runFrame()
        } catch (e: CoreException) {
            Log.e(TAG, "run_frame: ${e.error}")
            // Set directly under the lock. The producer's next flags() read sees the pause.
            synchronized(lock) { pausedFlag = true }
            onError?.invoke(e.error)
            return false
        }
        // Rewind snapshot every 2 frames. A failed save simply leaves a gap; the loop plays on.
        if (ring != null && frameCount % REWIND_INTERVAL == 0L) {
            // runCatching turns any save failure into a skipped snapshot.
            runCatching { core.saveState() }.getOrNull()?.let {
                ring.push(it)
                publishRewindFrames()
            }
        }
        return true
    }

    /** Flush any queued frames and publish the core's current framebuffer. */
    fun republish() {
        queue?.flush()
        val (w, h) = core.frameSize
        frames.publish(core.framebuffer(), w, h)
    }

    // ---- Shared helpers (emulation-thread only) ----

    /**
     * Step back up to [requested] snapshots, running one frame from each with inputs cleared and
     * discarding its audio. A failed load clears the ring. Video is republished if anything was
     * restored.
     */
    private fun stepBack(ring: RewindRing, requested: Int) {
        var restored = false
        var done = 0
        while (done < requested) {
            // An empty ring ends the rewind early.
            val snapshot = ring.pop() ?: break
            try {
                core.loadState(snapshot)
                // Inputs cleared so held keys don't replay as live presses.
                for (p in 0 until core.info.ports) core.setInput(p, InputMask.NONE)
                core.runFrame()
            } catch (e: CoreException) {
                Log.e(TAG, "rewind step: ${e.error}")
                // After a failed load the remaining snapshots are dropped.
                ring.clear()
                break
            }
            drainAudio(keep = false)
            done++
            restored = true
        }
        publishRewindFrames()
        if (restored) republish()
    }

    private fun applyInput(ports: Array<InputMask>, turbo: InputMask) {
        // Ports beyond either the core's count or the four-entry array are skipped.
        val n = minOf(core.info.ports, ports.size)
        for (p in 0 until n) {
            var mask = ports[p]
            // applyInput runs before frameCount++, so counts 0–1 keep turbo held, 2–3 drop it, 4–5
            // hold it again.
            if (p == 0 && frameCount / 2 % 2 == 1L) mask = mask - turbo // turbo released on alternate frame pairs
            core.setInput(p, mask)
        }
    }

    /** Pull everything the core produced this frame into the ring (or discard it). */
    private fun drainAudio(keep: Boolean) {
        var n: Int
        do {
            n = core.readAudio(scratch, SCRATCH_FRAMES)
            if (keep && n > 0) audio.write(scratch, n)
        } while (n >= SCRATCH_FRAMES)
    }
}
