/*
 * Toggle for the azanScreen flag: its shown state is read from prefs, while a flip is written to
 * s.
 */
package ir.alrenix.ilia.ui.calendar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import ir.alrenix.ilia.calendar.PrayerPrefs
import ir.alrenix.ilia.calendar.PrayerSettings

@Composable
internal fun azanScreenSwitch(s: PrayerSettings, prefs: State<PrayerPrefs>) {
    IliaSwitch(prefs.value.azanScreen) { s.setAzanScreen(it) }
}
