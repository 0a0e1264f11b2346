package net.lanvovel.fruitbasket.core

/**
 * A DMG palette the user can pick: four shades, lightest first, as
 * packed 0xRRGGBB.
 */
enum class DmgPalette(val id: String, val title: String, val blurb: String, val shades: List<Int>) {
    PEA_SOUP("peaSoup", "Pea soup", "the first screen", listOf(0x9BBC0F, 0x8BAC0F, 0x306230, 0x0F380F)),
    POCKET("pocket", "Pocket", "the smaller, greyer one", listOf(0xC4CFA1, 0x8B956D, 0x4D533C, 0x1F1F1F)),
    BACKLIGHT("backlight", "Backlight", "lit from behind", listOf(0x6FD1B0, 0x3FA588, 0x1E6A5A, 0x0B3B33)),
    PAPER("paper", "Paper", "the basket's own", listOf(0xF0E8D8, 0xB8B0A0, 0x6E685C, 0x181818));

    /** The shades as bytes: four RGB triplets. */
    val rgb: ByteArray
        get() = buildList {
            // Each shade becomes three bytes, red first: 0x9BBC0F gives 0x9B, 0xBC, 0x0F, so rgb
            // is 12 bytes. toByte makes values above 0x7F negative.
            for (shade in shades) {
                add((shade shr 16) and 0xFF)
                add((shade shr 8) and 0xFF)
                add(shade and 0xFF)
            }
        }.map(Int::toByte).toByteArray()

    companion object {
        val DEFAULT = PEA_SOUP
        // Null for an unknown id; the caller picks the fallback, such as DEFAULT.
        fun of(id: String): DmgPalette? = entries.firstOrNull { it.id == id }
    }
}
