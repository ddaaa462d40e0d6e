/*
 * Draws a Material 3 scaffold whose bottom bar has one item per entry in the tabs list, and whose
 * body is an AppRootScaffoldContent built from the same shared state. The selected tab is held in
 * `current` as a tab key. Clicking an item writes that key, and both the bar and the body read it,
 * so one write moves the highlight and swaps the content in the same recomposition.
 */
package ir.alrenix.ilia.ui

import android.app.Activity
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import ir.alrenix.ilia.calendar.City
import ir.alrenix.ilia.ui.shop.ShopRoute
import ir.alrenix.ilia.ui.theme.Ilia
import ir.alrenix.ilia.web.WebTabs

/** The app shell: a scaffold with the tabs as a bottom bar and the tab content, plus any
 *  pushed routes, as its body. */
class AppRootScaffold(
    private val current: MutableState<String>,
    private val webTabs: WebTabs,
    private val shop: SnapshotStateList<ShopRoute>,
    private val cal: SnapshotStateList<String>,
    private val activity: Activity,
    private val azanAsk: MutableState<City?>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Scaffold(
            bottomBar = { BottomBarContent(current, webTabs, shop, cal)() },
            containerColor = Ilia.colors.bg,
            contentColor = Ilia.colors.text,
            content = { AppRootScaffoldContent(shop, cal, webTabs, current, activity, azanAsk)(it) },
        )
    }
}
