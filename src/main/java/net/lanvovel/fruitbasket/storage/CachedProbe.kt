package net.lanvovel.fruitbasket.storage

import kotlinx.serialization.Serializable

/** Cached probe result, stored with the size and last-modified time it was read at. */
@Serializable
data class CachedProbe(
    val size: Long,
    val modified: Long,
    val gameId: String,
    val title: String,
    val encrypted: Boolean,
)
