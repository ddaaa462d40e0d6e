/*
 * Lists one settings row for each entry of PrayTimes.AZANS. Each row shows the entry's title and
 * today's time text, with an AzanSwitch for that key.
 */
package ir.alrenix.ilia.ui.calendar

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ir.alrenix.ilia.calendar.PrayTimes
import ir.alrenix.ilia.calendar.PrayerPrefs
import ir.alrenix.ilia.calendar.PrayerSettings

internal class AzanTimeLines(
    private val today: PrayTimes.Day,
    private val s: PrayerSettings,
    private val context: Context,
    private val notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val prefs: State<PrayerPrefs>,
) {
    @Composable
    operator fun invoke() {
        PrayTimes.AZANS.forEachIndexed { i, k ->
            SetLine(k.title, "ساعت ${today.text(k)}") { AzanSwitch(k, s, context, notifLauncher, prefs).invoke() }
            // Dividers go only between rows, never after the last; with three entries, indices 0
            // and 1 each get one.
            if (i < PrayTimes.AZANS.lastIndex) Div()
        }
    }
}
