/*
 * Turns a list index into the key of its item.
 */
package ir.alrenix.ilia.ui.reader

internal class ReaderItemsKey(
    val key: (Any?) -> Any,
    val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
