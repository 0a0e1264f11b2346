package net.lanvovel.fruitbasket.play

import net.lanvovel.fruitbasket.core.InputMask
import net.lanvovel.fruitbasket.emulation.PlaySession

/**
 * Adapts PlaySession.setTouchMask to an (InputMask) -> Unit callback.
 */
internal class TouchSetter(private val session: PlaySession) : (InputMask) -> Unit {
    override fun invoke(mask: InputMask) = session.setTouchMask(mask)
}
