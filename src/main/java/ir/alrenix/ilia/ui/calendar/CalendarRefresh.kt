/*
 * Suspends while CalendarRepo.refresh runs with the held context, so callers need a coroutine.
 */
package ir.alrenix.ilia.ui.calendar

import android.content.Context
import ir.alrenix.ilia.calendar.CalendarRepo

internal class CalendarRefresh(private val context: Context) {
    suspend operator fun invoke() {
        CalendarRepo.refresh(context)
    }
}
