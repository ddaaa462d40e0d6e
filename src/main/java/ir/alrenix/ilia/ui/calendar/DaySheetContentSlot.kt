/*
 * Captures calendar data, a day number and two callbacks, and renders DaySheetContent with them
 * each time the slot is invoked as a composable.
 */
package ir.alrenix.ilia.ui.calendar

import androidx.compose.runtime.Composable
import ir.alrenix.ilia.calendar.CalData

internal class DaySheetContentSlot(
    private val data: CalData,
    private val jdn: Int,
    private val onOpenUrl: (String) -> Unit,
    private val onNav: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        DaySheetContent(data, jdn, onOpenUrl, onNav)
    }
}
