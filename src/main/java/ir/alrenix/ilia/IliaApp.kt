/*
 * Application entry point that sets up the shared graph and re-arms news, azan, reminder, widget
 * and calendar background work on every process start.
 */
package ir.alrenix.ilia

import android.app.Application
import ir.alrenix.ilia.calendar.AzanScheduler
import ir.alrenix.ilia.calendar.CalendarWorker
import ir.alrenix.ilia.calendar.IliaWidgets
import ir.alrenix.ilia.calendar.ReminderCenter
import ir.alrenix.ilia.notify.NewsNotifications

class IliaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Sets AppGraph.context, so it must precede anything that reads an AppGraph store.
        AppGraph.init(this)
        // Unlike the calendar worker below, this call is not wrapped, so an exception here would
        // escape onCreate.
        NewsNotifications.ensureScheduled(this)
        // Re-arm the prayer-time (azan) alarms.
        AzanScheduler.schedule(this)
        // Re-arm the reminder alarms.
        ReminderCenter.schedule(this)
        // Refresh home-screen widgets.
        IliaWidgets.refresh(this)
        // Best-effort: make sure the calendar worker is queued; failures are ignored.
        runCatching { CalendarWorker.ensure(this) }
    }
}
