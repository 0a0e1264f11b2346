package net.lanvovel.fruitbasket.library

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * The portable metadata record for one game.
 */
@Serializable
data class LibraryRecord(
    val lastPlayed: String? = null,        // ISO-8601 instant, or null if never
    val playSeconds: Double = 0.0,         // Total seconds played.
    val playCount: Int = 0,                // Number of plays.
    val sha1: String? = null,              // SHA-1 content hash.
) {
    /**
     * Null when lastPlayed is null or fails Instant.parse, so a malformed stored string reads as
     * never played instead of throwing.
     */
    val lastPlayedInstant: Instant?
        get() = lastPlayed?.let { runCatching { Instant.parse(it) }.getOrNull() }
}
