package net.lanvovel.fruitbasket.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** A pointer input handler that consumes taps without acting on them. */
internal object NoOpTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The empty onTap still makes detectTapGestures consume each tap, so parent handlers see
        // it as already consumed.
        detectTapGestures(onTap = {})
    }
}
