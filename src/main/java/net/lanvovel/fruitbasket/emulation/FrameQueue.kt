package net.lanvovel.fruitbasket.emulation

/**
 * The queued pipeline's hand-off between the emulation thread (the producer) and the audio +
 * display threads (the consumers): a pool of [depth]`+ 2` [QueuedFrame]s shuttling between a
 * FREE list (recycled, ready to fill) and a WAITING list (emulated, awaiting display).
 *
 * Backpressure is the whole point. [obtain] hands out a slot only while fewer than [depth] frames
 * are WAITING and a FREE one exists. So with the display parked, depth fills and the producer
 * is held back: it is throttled to the display's rate and can never run the pool dry.
 *
 * All methods are safe to call from any thread; blocking ones ([awaitRoom], [idle]) are bounded so
 * shutdown and display moves stay responsive.
 */
class FrameQueue(
    /** How many emulated frames may wait before the producer is held back. */
    val depth: Int,
    /** Pool slot capacity in bytes: the largest frame the producer may emulate. */
    frameBytes: Int,
) {
    private val lock = Object()
    private val free = ArrayDeque<QueuedFrame>()
    private val waiting = ArrayDeque<QueuedFrame>()

    init {
        require(depth > 0) { "depth 0 is the lockstep loop, not a queue" }
        // One slot per waiting frame, plus one the producer is filling and one the display holds.
        // For example, depth 3 gives 5 slots.
        repeat(depth + 2) { free.addLast(QueuedFrame(frameBytes)) }
    }

    /** Emulated frames currently waiting for the display. */
    val size: Int
        get() = synchronized(lock) { waiting.size }

    /** A cleared FREE frame to emulate into, or null when backpressure holds the producer back. */
    fun obtain(): QueuedFrame? = synchronized(lock) {
        // Checked before the FREE list, so a full WAITING list holds the producer back even when
        // free slots remain.
        if (waiting.size >= depth) return@synchronized null
        // The count is reset so audio from the slot's previous trip is not replayed.
        free.removeFirstOrNull()?.also { it.clearAudio() }
    }

    /** Hand back a worked [obtain]ed slot without queueing it (no frame was produced). */
    fun giveBack(frame: QueuedFrame) = recycle(frame)

    /** Queue an approved frame for the display. */
    fun push(frame: QueuedFrame) = synchronized(lock) { waiting.addLast(frame) }

    /** The next frame to display, removed from WAITING; hand it back with [recycle]. */
    fun take(): QueuedFrame? = synchronized(lock) { waiting.removeFirstOrNull() }

    /** Return a displayed frame to the pool and wake the producer if it was held back. */
    fun recycle(frame: QueuedFrame) = synchronized(lock) {
        free.addLast(frame)
        // This wakes every waiter on the shared monitor: a producer in awaitRoom and any idle
        // consumers alike.
        lock.notifyAll()
    }

    /** Recycle every waiting frame (for a pipeline reset) and wake the producer. Not displayed. */
    fun flush(): Int = synchronized(lock) {
        val n = waiting.size
        // Frames move in queue order. The returned count is taken before they move.
        while (waiting.isNotEmpty()) free.addLast(waiting.removeFirst())
        lock.notifyAll()
        n
    }

    /** Park the producer (bounded) while frames stand between it and free slots. */
    fun awaitRoom(timeoutMs: Long) = synchronized(lock) {
        // This waits once rather than looping, so it may return early or spuriously; the caller
        // retries obtain. A timeout of 0 waits without bound, per Object.wait.
        if (waiting.size >= depth || free.isEmpty()) lock.wait(timeoutMs)
    }

    /** Park an idle consumer (bounded) until [recycle], [flush], or [wake] gives it something. */
    fun idle(timeoutMs: Long) = synchronized(lock) { lock.wait(timeoutMs) }

    /** Wake every thread waiting on the queue. */
    fun wake() = synchronized(lock) { lock.notifyAll() }
}
