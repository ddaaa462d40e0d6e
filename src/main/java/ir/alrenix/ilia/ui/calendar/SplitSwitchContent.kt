/*
 * Toggle for the split-muezzin flag: its shown state is read from prefs, while a flip is written
 * to s.
 */
package ir.alrenix.ilia.ui.calendar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import ir.alrenix.ilia.calendar.PrayerPrefs
import ir.alrenix.ilia.calendar.PrayerSettings

@Composable
internal fun splitSwitchContent(s: PrayerSettings, prefs: State<PrayerPrefs>) {
    IliaSwitch(prefs.value.split) { s.setSplit(it) }
}
