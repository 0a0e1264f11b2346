/*
 * Adapts PlaySession.holdRewind to a (Boolean) -> Unit callback, forwarding each hold state
 * unchanged.
 */
package net.lanvovel.fruitbasket.play

import net.lanvovel.fruitbasket.emulation.PlaySession

internal class RewindHoldSetter(private val session: PlaySession) : (Boolean) -> Unit {
    override fun invoke(hold: Boolean) = session.holdRewind(hold)
}
