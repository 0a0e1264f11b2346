package net.lanvovel.fruitbasket.update

import java.io.File

/** The updater's state machine. */
sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    /**
     * Keeps the checked manifest even though nothing is pending; update still returns null for
     * this state.
     */
    data class UpToDate(val manifest: UpdateManifest) : UpdateState
    data class Available(val manifest: UpdateManifest) : UpdateState

    data class Downloading(val manifest: UpdateManifest, val bytes: Long) : UpdateState

    /** Downloaded; now being verified. */
    data class Verifying(val manifest: UpdateManifest) : UpdateState

    /** Verified and ready to install. */
    data class Ready(val manifest: UpdateManifest, val apk: File) : UpdateState

    /** Needs the user's permission before installing. */
    data class NeedsPermission(val manifest: UpdateManifest, val apk: File) : UpdateState

    data class Installing(val manifest: UpdateManifest, val apk: File) : UpdateState

    /** Download/verify/install failed. [atBytes] is the byte count reached, if any. */
    data class Failed(
        val manifest: UpdateManifest,
        val title: String,
        val message: String,
        val atBytes: Long? = null,
    ) : UpdateState

    /** The update check itself failed. */
    data class CheckFailed(val message: String) : UpdateState

    /**
     * Manifest of a pending update, or null. Only states with an update to act on report one, so
     * Idle, Checking, UpToDate and CheckFailed give null.
     */
    val update: UpdateManifest?
        get() = when (this) {
            is Available -> manifest
            is Downloading -> manifest
            is Verifying -> manifest
            is Ready -> manifest
            is NeedsPermission -> manifest
            is Installing -> manifest
            is Failed -> manifest
            else -> null
        }
}
