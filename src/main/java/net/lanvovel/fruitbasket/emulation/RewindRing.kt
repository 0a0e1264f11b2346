package net.lanvovel.fruitbasket.emulation

/**
 * The rewind ring: byte-capped LIFO of core savestates. Rewinding is a pop (newest
 * first), so the ring needs exactly a bounded stack; oldest snapshots drop when the
 * byte budget fills.
 *
 * Not thread-safe by itself.
 */
class RewindRing(val budgetBytes: Int = 33_554_432) {
    private val snapshots = ArrayDeque<ByteArray>()
    var bytes = 0
        private set

    val count: Int get() = snapshots.size

    val isEmpty: Boolean get() = snapshots.isEmpty()

    fun push(state: ByteArray) {
        // A state larger than the whole budget is dropped, since keeping it would evict everything
        // and still exceed the cap.
        if (state.size > budgetBytes) return
        snapshots.addLast(state)
        bytes += state.size
        // Oldest states go first. The newest one always survives because it fits the budget alone.
        while (bytes > budgetBytes) bytes -= snapshots.removeFirst().size
    }

    /**
     * Returns null when empty, leaving bytes unchanged.
     */
    fun pop(): ByteArray? = snapshots.removeLastOrNull()?.also { bytes -= it.size }

    fun clear() {
        snapshots.clear()
        bytes = 0
    }
}
