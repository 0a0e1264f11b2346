package net.lanvovel.fruitbasket.storage

/** Recognizes Neo Geo ROM sets by their P-rom file names. */
object NeoGeoSets {
    private val pRom = listOf(
        Regex(""".*\.(p1|sp2|ep1)$"""),  // P-rom by extension
        Regex(""".*-p1\..*"""),          // hyphen form, e.g. name-p1.ext
    )

    /** Whether [members] look like a Neo Geo set — requires a P-rom. */
    fun isSet(members: List<String>): Boolean = members.any { entry ->
        val name = entry.substringAfterLast('/').lowercase()
        // Whole-name match on the lowercased bare name, so "game-p1.bin" and "x.P1" both qualify.
        pRom.any { it.matches(name) }
    }
}
