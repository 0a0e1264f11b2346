package net.lanvovel.fruitbasket.storage

import kotlinx.serialization.Serializable

/** Cached game id, stored with the size and last-modified time it was read at. */
@Serializable
data class CachedId(val size: Long, val modified: Long, val gameId: String)
