/*
 * Renders two navigation rows with a divider between them. The first row summarises how many
 * permissions are still missing and opens the perms route. The second row starts an azan test, but
 * only when notifications are already allowed. Otherwise it asks for notification permission
 * through the launcher.
 */
package ir.alrenix.ilia.ui.calendar

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import ir.alrenix.ilia.calendar.AzanScheduler
import ir.alrenix.ilia.util.fa

internal class PermsAndTestLines(
    private val missing: List<Perm>,
    private val onNav: (String) -> Unit,
    private val context: Context,
    private val notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    @Composable
    operator fun invoke() {
        NavLine(
            "بررسی اجازه‌های گوشی",
            if (missing.isEmpty()) "کامل" else "${fa(missing.size)} مورد مانده",
            { onNav("perms") },
        )
        Div()
        NavLine(
            "آزمایش اذان",
            "۱۰ ثانیه دیگر",
            {
                // Without notification permission, only the request is launched; the test and its
                // toast run just when notifying is already allowed.
                if (!canNotify(context)) {
                    askNotif(context, notifLauncher)
                } else {
                    AzanScheduler.test(context)
                    Toast.makeText(
                        context,
                        "۱۰ ثانیه دیگر اذان پخش می‌شود؛ برای دیدن صفحه اذان، همین حالا گوشی را قفل کنید.",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            },
        )
    }
}
