/*
 * Shows the persistent date switch, a warning row when its notification is blocked, and a
 * footnote. The switch state is local: it starts from CalendarBar.isOn and afterwards changes only
 * through the switch. Turning the switch on also requests notification permission tagged
 * "calendarBar".
 */
package ir.alrenix.ilia.ui.calendar

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp

import ir.alrenix.ilia.calendar.CalendarBar
import ir.alrenix.ilia.ui.theme.Ilia

@Composable
internal fun AzanSettingsCalendarLine(
    context: Context,
    notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
    permsState: MutableState<List<Perm>>,
) {
    // remember has no key, so isOn is read once when the composable enters composition and is not
    // read again if context changes.
    val on = remember { mutableStateOf(CalendarBar.isOn(context)) }
    SetLine(
        "نمایش همیشگی تاریخ روز",
        "تاریخ و وقت بعدی در فهرست اعلان‌ها و عدد روز در نوار بالای گوشی؛ بی‌صدا",
        {
            BoolSwitch(on.value, { on.value = it; CalendarBar.set(context, it) }, onEnabled = {
                Perms.ensureNotifications(
                    context,
                    notifLauncher,
                    "calendarBar"
                )
            })
        },
    )
    // The warning row needs all three conditions: the switch is on, permsState is non-empty, and
    // CalendarBar.blocked returns true. If permsState is empty, the row stays hidden even when the
    // notification is blocked.
    if (on.value && permsState.value.isNotEmpty() && CalendarBar.blocked(context)) {
        Div()
        NavLine(
            "اعلان این بخش بسته است",
            "باز کردن",
            remember(context) { { Perms.openNotifications(context) } },
        )
    }
    Text(
        "اگر آن را ببندید، فردا دوباره می‌آید. اگر تاریخ دیر عوض می‌شود، «بررسی اجازه‌های گوشی» در پایین همین صفحه را ببینید.",
        fontSize = 12.sp, color = Ilia.colors.faint,
    )
}
