package net.lanvovel.fruitbasket.core

/** A live Game Boy core: the base plus the RTC and the DMG palette. One class for `.gb`/`.gbc` —
 *  the loaded cartridge decides the hardware class ([isColor]). */
class OliveCore(rom: ByteArray) : FruitCore(Fruit.OLIVE, rom) {
    /** Whether the loaded cartridge runs as Color hardware, as reported by the engine. */
    val isColor: Boolean = GbNative.isColor(handle)

    /**
     * Initializers run in declaration order, so isColor is already read when the clock is first
     * set.
     */
    init {
        setClock()
    }

    override fun loadState(data: ByteArray) {
        // The clock is re-anchored after the load, so it is set after whatever the state restored.
        super.loadState(data)
        setClock()
    }

    /** Re-anchors the cartridge clock to local wall time; done at creation and after each state load. */
    fun setClock(millis: Long = System.currentTimeMillis()) =
        GbNative.setRtc(handle, localUnixSeconds(millis))

    /** Live palette swap. */
    fun setPalette(palette: DmgPalette) = CoreError.check(GbNative.setDmgPalette(handle, palette.rgb))
}
