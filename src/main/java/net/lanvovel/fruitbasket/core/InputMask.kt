/*
 * Represents held buttons as one Int in which each constant owns a single bit, and the operators
 * combine and test such sets bitwise.
 */
package net.lanvovel.fruitbasket.core

/** A controller input bitmask, mirroring the core's wire format. */
@JvmInline
value class InputMask(val raw: Int) {
    /**
     * Bitwise OR, so adding a button already held changes nothing: A + A still has raw 1.
     */
    operator fun plus(other: InputMask) = InputMask(raw or other.raw)
    /**
     * Clears the bits of other; removing a button that is not held is a no-op.
     */
    operator fun minus(other: InputMask) = InputMask(raw and other.raw.inv())
    /**
     * True only if every bit of other is set: NONE is in any mask, but A + B is not in A.
     */
    operator fun contains(other: InputMask) = (raw and other.raw) == other.raw

    companion object {
        val NONE = InputMask(0)

        val A = InputMask(1 shl 0)
        val B = InputMask(1 shl 1)
        val SELECT = InputMask(1 shl 2)
        val START = InputMask(1 shl 3)
        val RIGHT = InputMask(1 shl 4)
        val LEFT = InputMask(1 shl 5)
        val UP = InputMask(1 shl 6)
        val DOWN = InputMask(1 shl 7)
        val R = InputMask(1 shl 8)
        val L = InputMask(1 shl 9)
        val X = InputMask(1 shl 10)
        val Y = InputMask(1 shl 11)

        val L2 = InputMask(1 shl 12)
        val R2 = InputMask(1 shl 13)
        val L3 = InputMask(1 shl 14)
        val R3 = InputMask(1 shl 15)
        val ANALOG = InputMask(1 shl 16)
        val C_UP = InputMask(1 shl 17)
        val C_DOWN = InputMask(1 shl 18)
        val C_LEFT = InputMask(1 shl 19)
        val C_RIGHT = InputMask(1 shl 20)
    }
}
