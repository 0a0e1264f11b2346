/*
 * Adapts PlaySession.setStick to a (Pt) -> Unit callback, passing each stick position straight
 * through.
 */
package net.lanvovel.fruitbasket.play

import net.lanvovel.fruitbasket.emulation.PlaySession
import net.lanvovel.fruitbasket.layout.Pt

internal class StickSetter(private val session: PlaySession) : (Pt) -> Unit {
    override fun invoke(pt: Pt) = session.setStick(pt)
}
