package net.lanvovel.fruitbasket.core

/** A Durian machine setup: AES or MVS, the region, and free play. */
data class DurianMachine(
    val aes: Boolean = false,
    val region: DurianRegion = DurianRegion.USA,
    val freePlay: Boolean = false
)
