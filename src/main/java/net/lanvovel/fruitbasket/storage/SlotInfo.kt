package net.lanvovel.fruitbasket.storage

import java.io.File

/** One save-state slot: its slot number, when it was saved, and its screenshot thumbnail. */
data class SlotInfo(val slot: Int, val savedAt: Long, val thumbnail: File?)
