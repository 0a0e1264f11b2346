/*
 * Defines the closed set of on-screen controls, each with a string identifier and a spoken name.
 * Button and Turbo derive both strings from an InputMask bit through the companion's buttonName,
 * so one bit yields matching ids such as "a" and "turbo.a". The fixed objects use literal strings.
 * Because the interface is sealed, a when over OverlayControl can cover every case without an else
 * branch.
 */
package net.lanvovel.fruitbasket.play

import net.lanvovel.fruitbasket.core.InputMask

/**
 * One configurable HUD control, addressed by a stable [identifier]. Button-like controls are
 * [Button]/[Turbo], keyed by an [InputMask] bit.
 */
sealed interface OverlayControl {
    val identifier: String
    val accessibilityName: String

    /** The d-pad cluster. */
    data object Dpad : OverlayControl {
        override val identifier = "dpad"
        override val accessibilityName = "D-pad"
    }

    /** The analog nub. */
    data object Stick : OverlayControl {
        override val identifier = "nub"
        override val accessibilityName = "Analog nub"
    }

    /**
     * Both strings are computed on each access rather than stored, and data-class equality follows
     * the bit, so two Button(A) values are equal.
     */
    data class Button(val bit: InputMask) : OverlayControl {
        override val identifier get() = buttonName(bit)
        /**
         * C-pad bits get spaced names; any other bit capitalises only the first letter of
         * buttonName, so L2 becomes "L2" and START becomes "Start".
         */
        override val accessibilityName: String get() = when (bit) {
            InputMask.C_UP -> "C up"
            InputMask.C_DOWN -> "C down"
            InputMask.C_LEFT -> "C left"
            InputMask.C_RIGHT -> "C right"
            else -> buttonName(bit).replaceFirstChar { it.uppercase() }
        }
    }

    /** The turbo toggle for one button bit. */
    data class Turbo(val bit: InputMask) : OverlayControl {
        override val identifier: String get() = "turbo." + buttonName(bit)
        /**
         * Upper-cases the whole name, so Turbo(START) reads "Turbo START" while Button(START)
         * reads "Start".
         */
        override val accessibilityName: String get() = "Turbo " + buttonName(bit).uppercase()
    }

    /** The fast-forward toggle. */
    data object FastForward : OverlayControl {
        override val identifier = "fastForward"
        override val accessibilityName = "Fast forward"
    }

    /** The rewind toggle. */
    data object Rewind : OverlayControl {
        override val identifier = "rewind"
        override val accessibilityName = "Rewind"
    }

    /** The pause button. */
    data object Pause : OverlayControl {
        override val identifier = "pause"
        override val accessibilityName = "Pause"
    }

    companion object {
        /** Stable name for a button bit. */
        fun buttonName(bit: InputMask): String = when (bit) {
            InputMask.A -> "a"
            InputMask.B -> "b"
            InputMask.SELECT -> "select"
            InputMask.START -> "start"
            InputMask.RIGHT -> "right"
            InputMask.LEFT -> "left"
            InputMask.UP -> "up"
            InputMask.DOWN -> "down"
            InputMask.R -> "r"
            InputMask.L -> "l"
            InputMask.X -> "x"
            InputMask.Y -> "y"
            InputMask.L2 -> "l2"
            InputMask.R2 -> "r2"
            InputMask.L3 -> "l3"
            InputMask.R3 -> "r3"
            InputMask.ANALOG -> "analog"
            InputMask.C_UP -> "cUp"
            InputMask.C_DOWN -> "cDown"
            InputMask.C_LEFT -> "cLeft"
            InputMask.C_RIGHT -> "cRight"
            else -> "mask$bit"
        }
    }
}
