package net.lanvovel.fruitbasket.core

/** A live Nintendo DS core: base plus screen layouts, touch, and the lid. */
class PearCore(rom: ByteArray) : FruitCore(Fruit.PEAR, rom) {
    /** The screen layouts, read once when the core is created. */
    override val screens: List<CoreScreen> =
        IntArray(21).also { PearNative.screens(handle, it) }.let { CoreScreen.list(it) }

    /**
     * A null point is sent as not-down with placeholder 0, 0.
     */
    override fun setTouch(point: Pair<Int, Int>?) = with(PearNative) { when (point) {
        null -> setTouch(handle, false, 0, 0)
        else -> setTouch(handle, true, point.first, point.second)
    } }

    fun setLid(closed: Boolean) = PearNative.setLid(handle, closed)
}
