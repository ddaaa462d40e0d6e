/*
 * Renders the sahar row's controls: a minute chooser with four fixed options, followed by an
 * on/off switch. Both controls save through s and then call changed(context).
 * Only turning the switch on also calls askNotif.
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

/** آیتم سحر: انتخاب دقیقه از چند گزینه + سوئیچ (فقط وقتی شهر انتخاب شده فعال است). */
@Composable
internal fun AzanSaharContent(
    s: PrayerSettings,
    prefs: State<PrayerPrefs>,
    context: Context,
    notifLauncher: ManagedActivityResultLauncher<String, Boolean>
) {
    // Picking a minute keeps the current saharOn flag, so choosing 60 while sahar is off stores
    // off with 60. This chooser does not check cityChosen.
    Choice(
        listOf(30, 45, 60, 90),
        prefs.value.saharMin,
        { fa(it) + " دقیقه" },
        { min ->
            s.setSahar(prefs.value.saharOn, min); changed(context)
        }
    )
    Spacer(Modifier.width(8.dp))
    // The switch shows as on only when saharOn and cityChosen are both true, and cityChosen is
    // passed as the second argument. With no city chosen, it shows off whatever saharOn holds.
    IliaSwitch(
        prefs.value.saharOn && prefs.value.cityChosen,
        prefs.value.cityChosen,
        {
            // The setting is saved first, then the change is signalled. Turning the switch off
            // never asks about notifications.
            s.setSahar(it); changed(context)
            if (it) askNotif(context, notifLauncher)
        }
    )
}
