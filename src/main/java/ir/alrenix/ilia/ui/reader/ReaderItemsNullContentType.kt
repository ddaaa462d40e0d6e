/*
 * Content-type function that gives every list item a null content type.
 */
package ir.alrenix.ilia.ui.reader

internal object ReaderItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
