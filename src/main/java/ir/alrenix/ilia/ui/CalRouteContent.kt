/*
 * Shows one screen of the calendar section, chosen by the first entry of parts, inside a
 * saved-state slot keyed by the newest calendar key. Screens navigate by pushing route strings
 * onto the shared cal list, and close is handed to each screen unchanged. Opening a URL from the
 * calendar empties both the cal and shop lists, opens it in the web home tab and sets current to
 * "home".
 */
package ir.alrenix.ilia.ui

import android.app.Activity

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList

import ir.alrenix.ilia.calendar.City
import ir.alrenix.ilia.ui.calendar.AzanSettingsScreen
import ir.alrenix.ilia.ui.calendar.CalendarScreen
import ir.alrenix.ilia.ui.calendar.CityPickerScreen
import ir.alrenix.ilia.ui.calendar.PermissionsScreen
import ir.alrenix.ilia.ui.calendar.PersonalEditScreen
import ir.alrenix.ilia.ui.calendar.PersonalListScreen
import ir.alrenix.ilia.ui.common.ReadableWidth
import ir.alrenix.ilia.ui.shop.ShopRoute
import ir.alrenix.ilia.web.WebTabs

/** Calendar flow: the top of [cal], kept in [holder] under the last of [calKeys]; [parts] is [route] split at ':'. */
@Composable
internal fun CalRoute(
    holder: SaveableStateHolder, calKeys: List<String>, parts: List<String>, route: String, close: () -> Unit,
    web: WebTabs, activity: Activity, current: MutableState<String>, cal: SnapshotStateList<String>,
    azanAsk: MutableState<City?>, shop: SnapshotStateList<ShopRoute>,
) = CalRouteContent(holder, calKeys, parts, close, web, activity, route, current, cal, azanAsk, shop)()

/**
 * محتوای تقویم: صفحهٔ بالای پشتهٔ تقویم را داخل SaveableState provider
 * مخصوص کلید آخر پشته نشان می‌دهد؛ بخش اول مسیر صفحه را تعیین می‌کند و
 * در غیر این صورت خود صفحهٔ تقویم نمایش داده می‌شود.
 */
internal class CalRouteContent(
    private val holder: SaveableStateHolder,
    private val calKeys: List<String>,
    private val parts: List<String>,
    private val close: () -> Unit,
    private val web: WebTabs,
    private val activity: Activity,
    private val route: String,
    private val current: MutableState<String>,
    private val cal: SnapshotStateList<String>,
    private val azanAsk: MutableState<City?>,
    private val shop: SnapshotStateList<ShopRoute>,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        ReadableWidth {
            // Keying on calKeys.last() gives each calendar entry its own saved state, so calKeys
            // must not be empty, because last() throws on an empty list.
            holder.SaveableStateProvider(calKeys.last()) {
                // parts must hold at least one entry, and "items" and "edit" also need an integer
                // in parts[2]. For example, ["edit","a","3"] passes a null fourth argument. Any
                // other first part shows CalendarScreen, where ["x","7"] gives openDay 7 and
                // ["x","b"] gives null.
                when (parts[0]) {
                    "city" -> CityPickerScreen(close, { c ->
                        pickCity(web, activity, cal, azanAsk, c)
                    })
                    "items" -> PersonalListScreen(parts[1], parts[2].toInt(), close) { cal.add(it) }
                    "edit" -> PersonalEditScreen(
                        parts[1], parts[2].toInt(), parts.getOrNull(3), close,
                    )
                    "azan" -> AzanSettingsScreen(
                        close, { cal.add("city") }, { cal.add(it) },
                        { web.syncCity() },
                    )
                    "perms" -> PermissionsScreen(close)
                    else -> CalendarScreen(
                        openTimes = route == "times",
                        onClose = close,
                        onCity = { cal.add("city") },
                        onAzan = { cal.add("azan") },
                        onOpenUrl = { url ->
                            // رفتن به صفحه از داخل بسته → پایان بسته و ماندن در وب
                            cal.clear()
                            shop.clear()
                            web.open("home", url)
                            current.value = "home"
                        },
                        openDay = parts.getOrNull(1)?.toIntOrNull(),
                        push = { cal.add(it) },
                    )
                }
            }
        }
    }
}
