package net.lanvovel.fruitbasket.render

/**
 * Where a multi-screen core's screens sit relative to each other: [STACKED] as the core places
 * them, [SIDE_BY_SIDE] in one row, [TOP_LARGE] the first screen large with the rest beside it.
 * [id] is the stored identifier.
 */
enum class ScreenArrangement(val id: String, val title: String) {
    STACKED("stacked", "Stacked"),
    SIDE_BY_SIDE("sideBySide", "Side by side"),
    TOP_LARGE("topLarge", "Top large");

    companion object {
        /** The arrangements offered for landscape, the first being the default. */
        val LANDSCAPE_CHOICES: List<ScreenArrangement> = listOf(SIDE_BY_SIDE, TOP_LARGE)

        /** The landscape choice stored as [id]; a missing or unknown id gives the default. */
        fun landscape(id: String?): ScreenArrangement =
            LANDSCAPE_CHOICES.firstOrNull { it.id == id } ?: LANDSCAPE_CHOICES[0]
    }
}
