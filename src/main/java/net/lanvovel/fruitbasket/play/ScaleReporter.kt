package net.lanvovel.fruitbasket.play

import net.lanvovel.fruitbasket.emulation.PlaySession

/**
 * Adapts PlaySession.onScale to a plain (Int) -> Unit callback.
 */
internal class ScaleReporter(private val session: PlaySession) : (Int) -> Unit {
    override fun invoke(scale: Int) = session.onScale(scale)
}
