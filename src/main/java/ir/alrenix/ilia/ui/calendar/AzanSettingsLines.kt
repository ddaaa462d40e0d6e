/*
 * Renders two switch rows and a faint footnote. Each switch reads its value from prefsState and
 * saves changes through a PrayerSettings setter. Turning a switch on also calls
 * Perms.ensureNotifications with the shared launcher and a tag for that row.
 */
package ir.alrenix.ilia.ui.calendar

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp

import ir.alrenix.ilia.calendar.PrayerPrefs
import ir.alrenix.ilia.calendar.PrayerSettings
import ir.alrenix.ilia.ui.theme.Ilia

@Composable
private fun AzanSettingsLines(
    settings: PrayerSettings,
    prefsState: State<PrayerPrefs>,
    context: Context,
    notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    SetLine(
        "بیدارباش سحر",
        "پیش از اذان صبح، با زنگ هشدار",
        {
            // prefsState.value is read inside this lambda, so a change to the sahar preference
            // recomposes the switch.
            BoolSwitch(
                prefsState.value.saharOn, { settings.setSahar(it) },
                onEnabled = { Perms.ensureNotifications(context, notifLauncher, "azan") })
        },
    )
    Div()
    SetLine(
        "اعلان وقت افطار",
        "هنگام اذان مغرب",
        {
            // This row follows the first one's pattern, using the iftar flag and the "iftar" tag.
            BoolSwitch(
                prefsState.value.iftarOn, settings::setIftar,
                onEnabled = { Perms.ensureNotifications(context, notifLauncher, "iftar") })
        },
    )
    Text(
        "فقط در روزهای ماه رمضان کار می‌کند و هر سال خودش شروع می‌شود.",
        fontSize = 12.sp, color = Ilia.colors.faint,
    )
}
