package net.lanvovel.fruitbasket.core

/** Typed errors from the native core, keyed by status value. */
enum class CoreError(val status: Int) {
    ARGUMENT(1),
    ROM(2),
    BIOS(3),
    STATE(4),
    SAVE(5),
    PANIC(6),
    UNKNOWN(-1);

    companion object {
        const val OK = 0

        /**
         * Any status without an entry maps to UNKNOWN, and this includes OK (0), so call this only
         * for non-OK values.
         */
        fun of(status: Int): CoreError = entries.firstOrNull { it.status == status } ?: UNKNOWN

        /** Throws if [status] is a core error; no-op on [OK]. */
        fun check(status: Int) {
            if (status != OK) throw CoreException(of(status), status)
        }
    }
}
