package net.lanvovel.fruitbasket.render

import net.lanvovel.fruitbasket.core.CoreScreen
import net.lanvovel.fruitbasket.layout.Box

/**
 * One screen's slot in the layout, in layout points. Two placements are equal iff every field
 * matches.
 */
data class ScreenPlacement(val screen: CoreScreen, val rect: Box)
