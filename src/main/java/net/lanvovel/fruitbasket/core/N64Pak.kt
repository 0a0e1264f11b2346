package net.lanvovel.fruitbasket.core

// A peripheral in an N64 expansion port. `kind` is the engine's numeric kind, `key` is the
// stored identifier, and `label` is the display name.
enum class N64Pak(val kind: Int, val label: String, val key: String) {
    NONE(0, "None", "none"),
    CONTROLLER(1, "Controller Pak", "controller"),
    RUMBLE(2, "Rumble Pak", "rumble");
    companion object {
        /**
         * of() returns this for unknown or null keys, while a stored "none" still maps to NONE.
         */
        val DEFAULT = CONTROLLER
        // Defaults rather than nulling: an unknown or missing stored key falls back to DEFAULT.
        fun of(key: String?) = entries.firstOrNull { it.key == key } ?: DEFAULT
    }
}
