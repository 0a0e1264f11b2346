package net.lanvovel.fruitbasket.update

/** What [UpdateRules.evaluate] makes of one fetched list. */
sealed interface CheckResult {
    /** The manifest the rules let through, or null when the list was refused. */
    val accepted: UpdateManifest?

    /** Refused; [reason] is shown to the user as it stands. */
    data class Rejected(val reason: String) : CheckResult {
        override val accepted: UpdateManifest? get() = null
    }

    /** A trusted list that offers nothing this build can take. */
    data class UpToDate(val manifest: UpdateManifest) : CheckResult {
        override val accepted: UpdateManifest get() = manifest
    }

    /** A trusted list naming a newer build this phone can install. */
    data class Available(val manifest: UpdateManifest) : CheckResult {
        override val accepted: UpdateManifest get() = manifest
    }
}
