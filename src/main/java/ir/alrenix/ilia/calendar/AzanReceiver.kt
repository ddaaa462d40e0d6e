/*
 * Routes alarm and system broadcasts by action. Reminder alarms post a notification only while
 * reminders are on and that prayer is in azanOn. Azan alarms start AzanService only when all of
 * these hold: the alarm is under three minutes late, the prayer is enabled, a city is chosen and
 * the day is not muted. After either kind it calls AzanScheduler.schedule, because each alarm is
 * one-shot and only the next one is registered. Unmatched actions reschedule, fire reminders and
 * refresh widgets.
 */
package ir.alrenix.ilia.calendar

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ir.alrenix.ilia.AppGraph

class AzanReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            AzanScheduler.ACTION_REMIND -> {
                // A missing or unknown "key" extra gives null, so no notification is posted, but
                // the reminder chain is still rescheduled below.
                val key = PrayTimes.Key.entries.find { it.name == intent.getStringExtra("key") }
                val s = AppGraph.prayer.value
                if (key != null && s.reminderOn && key in s.azanOn) {
                    AzanNotify.reminder(context, key, s.reminderMin, intent.getLongExtra("at", 0L))
                }
                AzanScheduler.schedule(context) // پیش‌یادآوری بعدی
            }
            AzanScheduler.ACTION_TEST -> {
                val key = PrayTimes.Key.entries.find { it.name == intent.getStringExtra("key") }
                    ?: PrayTimes.Key.Maghrib
                AzanService.start(
                    context, key,
                    intent.getLongExtra("at", System.currentTimeMillis()), voice = true
                )
            }
            AzanScheduler.ACTION_AZAN -> {
                val key = PrayTimes.Key.entries.find { it.name == intent.getStringExtra("key") }
                val at = intent.getLongExtra("at", 0L)
                val jdn = intent.getIntExtra("jdn", 0)
                val s = AppGraph.prayer.value
                // هشداری که بیش از ۳ دقیقه دیر رسیده، اذان پخش نمی‌کند
                val fresh = System.currentTimeMillis() - at < 3 * 60_000L
                if (key != null && fresh && key in s.azanOn && s.cityChosen
                    && s.mutedDay != jdn
                ) {
                    AzanService.start(context, key, at)
                }
                AzanScheduler.schedule(context) // هشدارِ بعد
            }
            IliaWidgets.ACTION_TICK -> IliaWidgets.refresh(context)
            CalendarBar.ACTION_DISMISS -> CalendarBar.dismissed(context)
            ReminderCenter.ACTION -> ReminderCenter.fire(context)
            else -> { AzanScheduler.schedule(context); ReminderCenter.fire(context); IliaWidgets.refresh(context) }
        }
    }
}
