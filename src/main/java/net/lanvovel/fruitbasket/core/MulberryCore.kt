package net.lanvovel.fruitbasket.core

/** The Mulberry core, with its cartridge chip exposed. */
class MulberryCore(rom: ByteArray) : FruitCore(Fruit.MULBERRY, rom) {
    /**
     * Read once from SnesNative when the core is built.
     */
    val cartChip: String = SnesNative.cartChip(handle)
}
