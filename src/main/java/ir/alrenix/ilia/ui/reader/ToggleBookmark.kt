/*
 * Returns nothing, so the caller's on flag stays unchanged and must be updated separately.
 */
package ir.alrenix.ilia.ui.reader

import ir.alrenix.ilia.AppGraph

/** Sets the bookmark on [current] to the opposite of [on]; failures are ignored. */
suspend fun toggleBookmark(bookId: String, current: Int, on: Boolean) {
    runCatching { AppGraph.api.setBookmark(bookId, current, !on) }
}
