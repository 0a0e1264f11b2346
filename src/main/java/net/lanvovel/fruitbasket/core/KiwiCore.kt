package net.lanvovel.fruitbasket.core

/** The Kiwi core: region and 3- or 6-button pad set at creation. */
class KiwiCore(rom: ByteArray, us: Boolean = true, sixButton: Boolean = false) :
    FruitCore(Fruit.KIWI, rom) {

    /**
     * The superclass constructor runs first, so handle already exists here.
     */
    init {
        KiwiNative.setRegion(handle, us)
        KiwiNative.setSixButton(handle, sixButton)
    }
}
