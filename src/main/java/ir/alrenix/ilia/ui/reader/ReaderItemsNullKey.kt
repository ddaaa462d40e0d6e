/*
 * Key function that gives every list item a null key.
 */
package ir.alrenix.ilia.ui.reader

internal object ReaderItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
