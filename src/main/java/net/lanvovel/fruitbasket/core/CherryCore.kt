/*
 * Builds a Cherry core from a ROM and its file name by creating the native handle first and then
 * passing that handle to FruitCore.
 */
package net.lanvovel.fruitbasket.core

class CherryCore private constructor(handle: Long) :
    FruitCore(Fruit.CHERRY, handle) {

    constructor(rom: ByteArray, fileName: String = "") : this(createNamed(rom, fileName))

    /** True when the core reports a single port. */
    val isGameGear: Boolean get() = info.ports == 1

    companion object {
        private fun createNamed(rom: ByteArray, fileName: String): Long {
            // A one-element out-parameter that the native create fills with its status code.
            val status = IntArray(1)
            val handle = CherryNative.createNamed(rom, fileName, status)
            return checkCreated(handle, status[0])
        }
    }
}
