package net.lanvovel.fruitbasket.core

/** A live NES core: the base plus cheats and the Zapper. */
class NesCore(rom: ByteArray) : FruitCore(Fruit.CRABAPPLE, rom) {
    /** One line per code. Returns the native result paired with the rejected count. */
    fun setCheats(codes: List<String>): Pair<Int, Int> {
        // The one-element array lets the native call report the rejected count alongside its
        // return value.
        val rejected = IntArray(1)
        // Joining with newlines means a code that itself contains a newline arrives as several
        // codes.
        return NesNative.setCheats(handle, codes.joinToString("\n"), rejected) to rejected[0]
    }

    /** Zapper state. [aim] in framebuffer pixels; -1, -1 when null. */
    fun setZapper(present: Boolean, aim: Pair<Int, Int>?, trigger: Boolean) =
        NesNative.setZapper(handle, present, aim?.first ?: -1, aim?.second ?: -1, trigger)
}
