/*
 * Renders the reminder row, a choice among four lead times followed by an on/off switch. Both
 * controls write through s and then call changed(context).
 */
package ir.alrenix.ilia.ui.calendar

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ir.alrenix.ilia.calendar.PrayerPrefs
import ir.alrenix.ilia.calendar.PrayerSettings
import ir.alrenix.ilia.util.fa

@Composable
internal fun reminderContent(
    s: PrayerSettings,
    prefs: State<PrayerPrefs>,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>
) {
    Choice(
        listOf(5, 10, 15, 30),
        prefs.value.reminderMin,
        { fa(it) + " دقیقه" },
        {
            // Passing the current on/off flag lets the lead time change while the reminder stays
            // enabled or disabled as it was.
            s.setReminder(prefs.value.reminderOn, it)
            changed(context)
        }
    )
    Spacer(Modifier.width(8.dp))
    IliaSwitch(prefs.value.reminderOn, prefs.value.cityChosen) {
        s.setReminder(it)
        changed(context)
        // Notification permission is requested only when switching on, after the setting has been
        // saved.
        if (it) askNotif(context, launcher)
    }
}
