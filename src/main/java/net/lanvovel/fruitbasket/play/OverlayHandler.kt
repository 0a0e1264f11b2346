package net.lanvovel.fruitbasket.play

import net.lanvovel.fruitbasket.emulation.PlaySession

/**
 * Binds the session so callers pass only the control and its visibility.
 */
internal class OverlayHandler(private val session: PlaySession) : (OverlayControl, Boolean) -> Unit {
    override fun invoke(control: OverlayControl, visible: Boolean) =
        handle(session, control, visible)
}
