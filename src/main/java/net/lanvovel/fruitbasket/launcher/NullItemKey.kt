package net.lanvovel.fruitbasket.launcher

/** Always-null item key for lazy `items`. */
object NullItemKey : (Any?) -> Any? {
    /**
     * A null key makes the lazy list fall back to position-based keys.
     */
    override fun invoke(item: Any?): Any? = null
}
