/*
 * Reads the item at the given index and returns contentType applied to it; an index outside items
 * throws.
 */
package net.lanvovel.fruitbasket.launcher

/** Same as [ItemKeyLookup], for `contentType`. */
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
