/*
 * Scrolls the given pager directly to one fixed page when invoked as a suspend call.
 */
package ir.alrenix.ilia.ui.reader

import androidx.compose.foundation.pager.PagerState

class ScrollPagerToPage(
    private val pager: PagerState,
    private val target: Int,
) {
    suspend operator fun invoke() {
        pager.scrollToPage(target)
    }
}
