/*
 * Suspends while animating the wheel's list so item i scrolls to the top.
 */
package ir.alrenix.ilia.ui.calendar

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollWheelToItem(st: LazyListState, i: Int) {
    st.animateScrollToItem(i)
}
