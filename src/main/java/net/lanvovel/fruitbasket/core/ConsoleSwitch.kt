package net.lanvovel.fruitbasket.core

/**
 * Console switches. [bit] is the InputMask bit that presses the switch; [off]/[on] label its two
 * states.
 */
enum class ConsoleSwitch(val id: String, val bit: InputMask, val off: String, val on: String) {
    LEFT_DIFFICULTY("leftDifficulty", InputMask.L, "Left B", "Left A"),
    RIGHT_DIFFICULTY("rightDifficulty", InputMask.R, "Right B", "Right A"),
    /**
     * Each switch needs its own bit, because pressSwitch sets and then clears that bit on port 0.
     */
    TV_TYPE("tvType", InputMask.X, "Colour", "B&W");
}
