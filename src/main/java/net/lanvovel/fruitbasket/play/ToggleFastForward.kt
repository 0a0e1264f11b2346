package net.lanvovel.fruitbasket.play

import net.lanvovel.fruitbasket.emulation.PlaySession

/**
 * Forwards the pause menu's speed action to [PlaySession.toggleFastForward] on the given session.
 */
internal class ToggleFastForward(
    private val session: PlaySession,
) : () -> Unit {
    /**
     * Being a () -> Unit, this can be passed as a plain callback.
     */
    override fun invoke() = session.toggleFastForward()
}
