package net.lanvovel.fruitbasket.core

class CoconutCore(rom: ByteArray) : FruitCore(Fruit.COCONUT, rom) {

    fun setAxes(port: Int, axes: ShortArray) {
        CoconutNative.setAxes(handle, port, axes)
    }

    /** Press a console switch: set its bit on port 0, then clear it again. */
    fun pressSwitch(switch: ConsoleSwitch, held: InputMask = InputMask.NONE) {
        // This is held with the switch bit set, and the other held bits stay as they are.
        setInput(0, held + switch.bit)
        // Clears the switch bit even when held already contained it.
        setInput(0, held - switch.bit)
    }
}
