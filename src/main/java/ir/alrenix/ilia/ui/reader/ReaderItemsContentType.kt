/*
 * Turns a list index into the content type of its item.
 */
package ir.alrenix.ilia.ui.reader

internal class ReaderItemsContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
