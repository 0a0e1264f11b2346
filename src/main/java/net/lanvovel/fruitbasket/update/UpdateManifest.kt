package net.lanvovel.fruitbasket.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The signed list a phone reads to find the app's newest build. It carries
 * only what installing needs.
 */
@Serializable
data class UpdateManifest(
    val schema: Int,
    val generated: String,
    val versionName: String,
    val versionCode: Long,
    val minSdk: Int,
    val url: String,
    val size: Long,
    val sha256: String,
    val notes: String = "",
    @SerialName("notes_url") val notesUrl: String? = null,
)
