package net.lanvovel.fruitbasket.play

import androidx.compose.foundation.gestures.PressGestureScope

internal suspend fun PressGestureScope.rewindOnPress(onRewind: (Boolean) -> Unit) {
    onRewind(true)
    // Returns on release or cancel alike, so the hold is always cleared.
    tryAwaitRelease()
    onRewind(false)
}
