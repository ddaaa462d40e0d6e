/*
 * Renders the on/off switch for one azan key. It reads the current prefs and, on each toggle,
 * writes through setAzan and then calls changed.
 */
package ir.alrenix.ilia.ui.calendar

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ir.alrenix.ilia.calendar.PrayTimes
import ir.alrenix.ilia.calendar.PrayerPrefs
import ir.alrenix.ilia.calendar.PrayerSettings

internal class AzanSwitch(
    private val k: PrayTimes.Key, private val s: PrayerSettings, private val context: Context,
    private val notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val prefs: State<PrayerPrefs>,
) {
    @Composable
    operator fun invoke() {
        // The switch shows off whenever no city is chosen, even if k is in azanOn; cityChosen is
        // also passed as IliaSwitch's second argument.
        val checked = prefs.value.azanOn.contains(k) && prefs.value.cityChosen
        IliaSwitch(checked, prefs.value.cityChosen) { on ->
            s.setAzan(k, on)
            changed(context)
            // Permission is asked only when turning on, and setAzan and changed have already run
            // whatever the answer.
            if (on) askNotif(context, notifLauncher)
        }
    }
}
