package net.lanvovel.fruitbasket.core

/** How a core's native pixels expand to displayed shape. `id` is the stored identifier. */
enum class PixelAspect(val id: String, val title: String, val settingsTitle: String) {
    SQUARE("square", "8:7", "8:7 · square pixels"),
    TV("tv", "4:3 · TV", "4:3 · TV"),
    ;

    /** The presentation menu's label; KIWI uses plain "Square"/"TV", other fruits use [title]. */
    fun title(fruit: Fruit): String = when {
        // KIWI uses its own labels in place of [title].
        fruit == Fruit.KIWI -> if (this == SQUARE) "Square" else "TV"
        else -> title
    }

    /** Stretch factor: the display's [CoreDisplay.tvPar] for TV, 1.0 for square pixels. */
    fun par(display: CoreDisplay) = if (this == TV) display.tvPar else 1.0

    companion object {
        val DEFAULT = SQUARE

        /**
         * Returns null for an unknown or null id; DEFAULT is not applied here, unlike N64Pak.of.
         */
        fun of(id: String?) = entries.find { it.id == id }
    }
}
