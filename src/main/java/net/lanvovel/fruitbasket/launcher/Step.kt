/*
 * Holds three distinct integer constants, 0 to 2, named DONE, ACTIVE and WAITING.
 */
package net.lanvovel.fruitbasket.launcher

internal object Step {
    const val DONE = 0

    const val ACTIVE = 1

    const val WAITING = 2
}
