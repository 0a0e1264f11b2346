package net.lanvovel.fruitbasket.play

import androidx.compose.foundation.gestures.PressGestureScope

internal suspend fun PressGestureScope.rewindOnPress(onRewind: (Boolean) -> Unit) {
    onRewind(true)
    // Released, cancelled, or the pointer input itself cancelled: the hold is always cleared.
    try {
        tryAwaitRelease()
    } finally {
        onRewind(false)
    }
}
