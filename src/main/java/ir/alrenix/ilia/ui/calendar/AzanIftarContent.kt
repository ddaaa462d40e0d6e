/*
 * Renders the iftar row's single switch, which works like the sahar switch: it is on only when
 * iftarOn and a city is chosen. Toggling it saves through setIftar, then calls
 * changed, and asks about notifications only when switched on. prefs
 * comes last in the parameter list here.
 */
package ir.alrenix.ilia.ui.calendar

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ir.alrenix.ilia.calendar.PrayerPrefs
import ir.alrenix.ilia.calendar.PrayerSettings

/** آیتم افطار: فقط سوئیچ (فقط وقتی شهر انتخاب شده فعال است). */
@Composable
internal fun AzanIftarContent(
    s: PrayerSettings,
    context: Context,
    notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
    prefs: State<PrayerPrefs>
) {
    IliaSwitch(
        prefs.value.iftarOn && prefs.value.cityChosen,
        prefs.value.cityChosen,
        {
            s.setIftar(it)
            changed(context)
            // This prompt runs only after the new value is saved and the change is signalled.
            if (it) askNotif(context, notifLauncher)
        }
    )
}
