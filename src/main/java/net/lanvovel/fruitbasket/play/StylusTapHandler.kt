/*
 * Pointer-input handler that hands the stylus and touch-screen box to stylusOrShowControls, along
 * with a callback that un-hides the session's controls.
 */
package net.lanvovel.fruitbasket.play

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import net.lanvovel.fruitbasket.emulation.PlaySession
import net.lanvovel.fruitbasket.layout.Box

// Stylus + show-controls tap
internal class StylusTapHandler(
    private val stylus: Stylus,
    private val region: Box,
    private val session: PlaySession,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        stylusOrShowControls(stylus, region) {
            // Clearing controlsHidden is the only session state this handler changes.
            session.controlsHidden = false
        }
    }
}
