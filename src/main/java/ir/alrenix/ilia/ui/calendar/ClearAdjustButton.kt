/*
 * Renders one text button; each tap runs clearAdjust on s, then changed(context), then the
 * onAdjusted callback, in that order.
 */
package ir.alrenix.ilia.ui.calendar

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import ir.alrenix.ilia.calendar.PrayerSettings

internal class ClearAdjustButton(private val s: PrayerSettings, private val context: Context, private val onAdjusted: () -> Unit) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                s.clearAdjust()
                changed(context)
                onAdjusted()
            },
            content = { Txt("بازگردانی تنظیمات از نو") },
        )
    }
}
