/*
 * Builds the bottom bar as a composable function object whose tab callback changes navigation
 * state that the caller passes in: the current tab key, the shop route stack and the calendar
 * route list. Reading current.value in invoke makes the bar recompose whenever the tab changes.
 * The callback is remembered, so each recomposition hands the bar the same lambda.
 */
package ir.alrenix.ilia.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import ir.alrenix.ilia.ui.shop.ShopRoute
import ir.alrenix.ilia.web.WebTabs

// The bottom navigation bar. Selecting a tab clears all nested routes (shop + calendar).
// Tapping the tab that is already current, with a web root and no shop route open, reloads that
// tab's web root; otherwise the tapped tab becomes the current one.
internal class BottomBarContent(
    private val current: MutableState<String>,
    private val web: WebTabs,
    private val shop: SnapshotStateList<ShopRoute>,
    private val cal: SnapshotStateList<String>,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        val onSelect: (Tab) -> Unit = remember(current, web) {
            { tab: Tab -> onTabSelected(shop, cal, web, current, tab) }
        }
        IliaBottomBar(current.value, onTab = onSelect)
    }

    private fun onTabSelected(
        shop: SnapshotStateList<ShopRoute>,
        cal: SnapshotStateList<String>,
        web: WebTabs,
        current: MutableState<String>,
        t: Tab,
    ) {
        // Whether anything was open has to be read before the routes are cleared.
        val shopWasOpen = shop.isNotEmpty()
        shop.clear()
        val calWasOpen = cal.isNotEmpty()
        cal.clear()
        // Closing the calendar is all a tap on the current tab does.
        if (calWasOpen && current.value == t.key) return
        // Example: tapping the current tab with a web root and an empty shop stack reloads it. If
        // a shop route was open, the tap only clears the stack, because assigning the same key
        // changes nothing.
        if (current.value == t.key && t.web != null && !shopWasOpen) {
            web.reloadRoot(t.key, t.web)
        } else {
            current.value = t.key
        }
    }
}
