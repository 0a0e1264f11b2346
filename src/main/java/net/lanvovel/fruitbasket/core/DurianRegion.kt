package net.lanvovel.fruitbasket.core

/** A Durian machine region; [code] is the value the core takes.
    Unknown ids fall back to USA. */
enum class DurianRegion(val id: String, val code: Int, val title: String) {
    /**
     * Codes go straight to the core via setMachine, so they must not change.
     */
    JAPAN("japan", 0, "Japan"),
    USA("usa", 1, "USA"),
    EUROPE("europe", 2, "Europe");

    companion object {
        /**
         * Never null, unlike DmgPalette.of: any unknown id gives USA.
         */
        fun of(id: String): DurianRegion =
            entries.firstOrNull { it.id == id } ?: USA
    }
}
