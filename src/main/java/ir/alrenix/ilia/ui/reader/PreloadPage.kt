/*
 * Calls load only for its side effect and discards whatever it returns.
 */
package ir.alrenix.ilia.ui.reader

// Loads a page ahead of time; failures are ignored.
internal suspend fun preloadPage(pages: PageSource, p: Int) {
    runCatching { pages.load(p) }
}
