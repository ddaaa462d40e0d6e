/*
 * Stacks three layers inside one padded Box. The web tabs and the native library and account
 * screens sit at the base, the top non-Reader shop route sits at zIndex 2, and the top calendar
 * route sits at zIndex 3. Both route stacks are snapshot lists: adding to one shows a screen, and
 * back or the pop lambdas remove its last entry. Each calendar entry's saved UI state is keyed by
 * its position and is discarded once that entry leaves the stack.
 */
package ir.alrenix.ilia.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import ir.alrenix.ilia.calendar.City
import ir.alrenix.ilia.ui.common.ReadableWidth
import ir.alrenix.ilia.ui.shop.ShopRoute
import ir.alrenix.ilia.ui.theme.Ilia
import ir.alrenix.ilia.web.WebTabs

/** Body of the scaffold: the web tabs and native tabs, with the shop route stack drawn
 *  above them and the calendar route stack above that. */
class AppRootScaffoldContent(
    private val shop: SnapshotStateList<ShopRoute>,
    private val cal: SnapshotStateList<String>,
    private val webTabs: WebTabs,
    private val current: MutableState<String>,
    private val activity: Activity,
    private val azanAsk: MutableState<City?>,
) : @Composable (PaddingValues) -> Unit {

    @Composable
    override fun invoke(padding: PaddingValues) {
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Web tabs stay composed so their pages survive switching; only the current one is shown.
            tabs.filter { it.web != null }.forEach { tab ->
                WebTab(webTabs, tab.key, tab.web!!, current.value == tab.key)
            }
            // Web tab keys, and any other unmatched key, draw no native screen here.
            when (current.value) {
                "library" -> ReadableWidth { LibraryScreen(current, shop) }
                "account" -> ReadableWidth { AccountScreen(shop) }
            }

            // Reader routes are not drawn in this layer.
            val route = shop.lastOrNull()?.takeIf { it !is ShopRoute.Reader }
            // If a Reader route is on top, this layer and its back handler are skipped, even when
            // other shop routes lie beneath it.
            if (route != null) {
                // The lambda is remembered once and reads `shop` only when it is called, so it
                // always removes whatever entry is last at that moment.
                val popShop: () -> Unit = remember { { shop.removeAt(shop.lastIndex) } }
                Surface(
                    Modifier.fillMaxSize().zIndex(2f),
                    color = Ilia.colors.bg,
                    contentColor = Ilia.colors.text,
                ) {
                    ShopRouteScreen(route, popShop, current, shop)
                }
                // Composed before the calendar handler, so when both stacks are non-empty, back is
                // handled by the calendar layer first.
                BackHandler(onBack = popShop)
            }

            val holder = rememberSaveableStateHolder()
            val seen = remember { LinkedHashSet<String>() }
            // Position-qualified keys, so the same entry pushed twice keeps separate saved state.
            val keys = cal.mapIndexed { index, entry -> "$index|$entry" }
            // Runs again whenever the key list changes. For example, if the stack goes from
            // ["0|a", "1|b"] to ["0|a"], "1|b" is in `seen` but not in the keys, so its saved
            // state is removed.
            LaunchedEffect(keys) {
                // Drop saved state of entries that have left the stack.
                removeStaleStates(seen, keys, holder)
            }

            val top = cal.lastOrNull()
            if (top != null) {
                val popCal: () -> Unit = remember { { cal.removeAt(cal.lastIndex) } }
                // For example, "a:b" gives ["a", "b"]; an entry with no colon gives a one-element
                // list.
                val parts = top.split(':')
                Surface(
                    Modifier.fillMaxSize().zIndex(3f),
                    color = Ilia.colors.bg,
                    contentColor = Ilia.colors.text,
                ) {
                    // The last key always belongs to `top`. Lower entries are not composed, so
                    // their state waits in the holder and comes back when they return to the top.
                    CalRoute(holder, keys, parts, top, popCal, webTabs, activity, current, cal, azanAsk, shop)
                }
                BackHandler(onBack = popCal)
            }
        }
    }
}
