package net.lanvovel.fruitbasket.core

/** The N64 core. Same handle surface as every other fruit, plus the N64
 *  peripheral controls. */
class StarfruitCore(rom: ByteArray) : FruitCore(Fruit.STARFRUIT, rom) {
    /** Game id reported by the native core. */
    val gameId: String = StarfruitNative.gameId(handle)

    /**
     * Passes only pak.kind across the bridge. Like setAxes, this has no status to check.
     */
    fun setPak(port: Int, pak: N64Pak) = StarfruitNative.setPak(handle, port, pak.kind)
    /**
     * The native status goes through CoreError.check, unlike setPak and setAxes.
     */
    fun setExpansion(on: Boolean) = CoreError.check(StarfruitNative.setExpansion(handle, on))
    fun setAxes(port: Int, axes: ShortArray) = StarfruitNative.setAxes(handle, port, axes)

    /**
     * One array reused by every rumble() call, so polling allocates nothing. Slots 0 and 1 hold
     * the two motor strengths.
     */
    private val motor = IntArray(2)
    /** Read the rumble-motor strengths; returns true if either was non-zero. */
    fun rumble(port: Int = 0): Boolean {
        StarfruitNative.rumble(handle, port, motor)
        return motor[0] != 0 || motor[1] != 0
    }

    /** The controller-pak image for the given slot. */
    fun cardRead(slot: Int = 0): ByteArray = StarfruitNative.cardRead(handle, slot)
    fun cardWrite(slot: Int, data: ByteArray) =
        CoreError.check(StarfruitNative.cardWrite(handle, slot, data))

    /** Did the emulated game flush a controller-pak save? */
    fun cardDirty(slot: Int = 0): Boolean = StarfruitNative.cardDirty(handle, slot)

    companion object {
        /** A controller-pak slot is always this size. */
        const val CONTROLLER_PAK_BYTES = 32_768
    }
}
