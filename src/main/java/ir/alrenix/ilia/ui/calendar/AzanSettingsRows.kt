/*
 * Shows two settings rows: the chosen city, or a not-chosen label, which calls onCity; and a count
 * of adjusted times, which opens the adjust panel.
 */
package ir.alrenix.ilia.ui.calendar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ir.alrenix.ilia.calendar.PrayerPrefs
import ir.alrenix.ilia.util.fa

@Composable
internal fun AzanSettingsRows(onCity: () -> Unit, prefs: State<PrayerPrefs>, adjustOpen: MutableState<Boolean>) {
    NavLine("شهر", if (prefs.value.cityChosen) prefs.value.city.name else "انتخاب نشده", onCity)
    Div()
    // An empty adjust shows the no-change label; otherwise its size, passed through fa, comes
    // before the word for times.
    val count = if (prefs.value.adjust.isEmpty()) "بدون تغییر" else "${fa(prefs.value.adjust.size)} وقت"
    NavLine("تنظیم دستی وقت\u200cها", count) { adjustOpen.value = true }
}
