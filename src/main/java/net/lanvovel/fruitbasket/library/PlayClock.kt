/*
 * Tracks play time across pauses: pause folds the open span into accumulatedMs, and elapsedMs adds
 * any open span without changing state.
 */
package net.lanvovel.fruitbasket.library

import kotlin.math.max

/**
 * The play clock.
 *
 * Accumulates actual play time, which can be paused.
 */
class PlayClock {
    var accumulatedMs: Long = 0
        private set
    private var runningSince: Long? = null

    val isRunning: Boolean
        get() = runningSince != null

    fun resume(now: Long = System.currentTimeMillis()) {
        // A repeated resume keeps the first start time instead of restarting the span.
        if (runningSince == null) runningSince = now
    }

    fun pause(now: Long = System.currentTimeMillis()) {
        val since = runningSince
        // max turns a backwards clock step into zero rather than negative time.
        if (since != null) accumulatedMs += max(0L, now - since)
        runningSince = null
    }

    fun elapsedMs(now: Long = System.currentTimeMillis()): Long =
        accumulatedMs + (runningSince?.let { max(0L, now - it) } ?: 0L)
}
