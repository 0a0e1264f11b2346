package net.lanvovel.fruitbasket.play

import net.lanvovel.fruitbasket.emulation.PlaySession

/**
 * Binds the session so callers pass only the control and whether it is pressed.
 */
internal class OverlayHandler(private val session: PlaySession) : (OverlayControl, Boolean) -> Unit {
    override fun invoke(control: OverlayControl, down: Boolean) =
        handle(session, control, down)
}
