package net.lanvovel.fruitbasket.core

class GbaCore(rom: ByteArray) : FruitCore(Fruit.STRAWBERRY, rom) {
    init {
        setClock()
    }

    /**
     * A state restores its saved RTC, so the host clock is pushed again afterwards.
     */
    override fun loadState(data: ByteArray) {
        super.loadState(data)
        setClock()
    }

    /**
     * Pushes the host wall clock, as local time, into the cartridge RTC.
     */
    fun setClock(millis: Long = System.currentTimeMillis()) {
        GbaNative.setRtc(handle, localUnixSeconds(millis))
    }

    /**
     * Sets the cartridge's solar sensor level.
     */
    fun setSunLevel(level: Int) = GbaNative.setSunLevel(handle, level)
}
