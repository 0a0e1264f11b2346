package net.lanvovel.fruitbasket.emulation

import android.graphics.Bitmap

/**
 * A state save confirmation shown over the running game: the slot, the captured frame, when the
 * save landed, and what it replaced (if anything). [id] tells apart two toasts that otherwise
 * share a slot and capture.
 */
data class SavedToast(
    val slot: Int,
    val thumbnail: Bitmap?,
    /** When the save landed. */
    val savedAt: Long,
    /** When the state it replaced was saved, or null for a fresh slot. */
    val replacedAt: Long?,
    val id: Long = System.nanoTime(),
)
