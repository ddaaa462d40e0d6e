/*
 * Runs every 12 hours while a network is connected: refreshes the calendar, reschedules azan
 * alarms, fires due reminders and redraws widgets, in that order.
 */
package ir.alrenix.ilia.calendar

import android.content.Context

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

/** Periodic calendar, azan, reminder and widget refresh. */
class CalendarWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val c = applicationContext
        // Network or parse failures return quietly here, so the later steps still run on cached
        // data.
        CalendarRepo.refresh(c)
        AzanScheduler.schedule(c)
        ReminderCenter.fire(c)
        IliaWidgets.refresh(c)
        // Reports success whatever the steps above did.
        return Result.success()
    }
    companion object {
        fun ensure(c: Context) {
            val req = PeriodicWorkRequestBuilder<CalendarWorker>(12, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP leaves an existing schedule untouched, so calling ensure repeatedly does not
            // reset its timing.
            WorkManager.getInstance(c).enqueueUniquePeriodicWork("ilia-calendar", ExistingPeriodicWorkPolicy.KEEP, req)
        }
    }
}
