/*
 * Finds the next prayer time across today and the next two days. It registers at most two one-shot
 * alarms aimed at AzanReceiver: the azan alarm (request code 1) and a reminder alarm (code 2) set
 * reminderMin minutes earlier. Both alarms are cancelled first, so each schedule call replaces the
 * previous pair. Exact alarms are used when allowed. Otherwise, or on SecurityException, an
 * inexact while-idle alarm is used. test posts a separate alarm with code 9, ten seconds out.
 */
package ir.alrenix.ilia.calendar

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.MainActivity

/**
 * هشدارِ اذانِ بعدی: نزدیک‌ترین وقتِ روشن در سه روزِ پیش رو.
 */
object AzanScheduler {
    const val ACTION_AZAN = "ir.alrenix.ilia.AZAN"
    const val ACTION_TEST = "ir.alrenix.ilia.AZAN_TEST"
    const val ACTION_REMIND = "ir.alrenix.ilia.AZAN_REMIND"
    const val TEST_DELAY_MS = 10_000L

    /**
     * Its fields travel to the receiver as the "key", "at" and "jdn" extras.
     */
    data class Next(val key: PrayTimes.Key, val at: Long, val jdn: Int)

    /**
     * Walks the days in order, and within each day follows PrayTimes.AZANS order. It returns the
     * first time strictly after now, or null if none exists within three days. With onlyEnabled
     * false, azanOn is ignored.
     */
    fun nextAzan(s: PrayerPrefs, now: Long = System.currentTimeMillis(), onlyEnabled: Boolean = true): Next? {
        val today = Days.today()
        for (k in 0..2) {
            val jdn = today + k
            val times = s.times(jdn)
            for (key in PrayTimes.AZANS) {
                if ((!onlyEnabled || key in s.azanOn) && times.millis(key) > now) return Next(key, times.millis(key), jdn)
            }
        }
        return null
    }

    /** برنامه‌ریزیِ بیداری‌بخشِ اذان و یادآوری. */
    fun schedule(context: Context) {
        val s = AppGraph.prayer.value
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        // Cancelling matches on action, component and request code while ignoring extras, so an
        // intent with no extras still removes the pending alarm.
        am.cancel(pending(context, ACTION_AZAN, 1, null))
        am.cancel(pending(context, ACTION_REMIND, 2, null))
        // With no city or no enabled prayer, both alarms stay cancelled and nothing new is set.
        if (!s.cityChosen || s.azanOn.isEmpty()) return   // بدون تنظیم، هشدار نزن
        val next = nextAzan(s) ?: return

        // اذان — AlarmClock: حتی در Doze هم می‌رسد
        val open = PendingIntent.getActivity(context, 3,
            Intent(context, MainActivity::class.java).setData(Uri.parse("ilia-app://calendar")),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val pi = pending(context, ACTION_AZAN, 1, next)
        try {
            // The AlarmClockInfo show intent opens the calendar screen when the user taps the
            // alarm-clock indicator.
            if (canExact(am)) am.setAlarmClock(AlarmManager.AlarmClockInfo(next.at, open), pi)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.at, pi)
        } catch (_: SecurityException) { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.at, pi) }

        // یادآوری — دقیقاً چند دقیقه زودتر
        if (s.reminderOn && s.reminderMin > 0) {
            var remTarget = next
            // Example: the azan is at 12:00, reminderMin is 10 and it is now 11:55. The reminder
            // time of 11:50 has passed, so the target becomes the first azan after 12:00:01.
            if (remTarget.at - s.reminderMin * 60_000L <= System.currentTimeMillis()) {
                // زمانِ یادآوری گذشته → یادآوریِ اذانِ بعدی
                remTarget = nextAzan(s, next.at + 1000L) ?: return
            }
            // remTarget may differ from next, so the reminder can point at a later prayer than the
            // azan alarm.
            val remAt = remTarget.at - s.reminderMin * 60_000L
            val rPi = pending(context, ACTION_REMIND, 2, remTarget)
            try {
                if (canExact(am)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, remAt, rPi)
                else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, remAt, rPi)
            } catch (_: SecurityException) { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, remAt, rPi) }
        }
    }

    /** تست: اذانِ بعدی، ۱۰ ثانیه بعد. */
    fun test(context: Context) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        // Picks the next prayer even if it is disabled, falling back to Maghrib.
        val key = nextAzan(AppGraph.prayer.value, onlyEnabled = false)?.key ?: PrayTimes.Key.Maghrib
        val at = System.currentTimeMillis() + TEST_DELAY_MS
        // Request code 9 keeps the test alarm from replacing the real azan alarm on code 1.
        val pi = pending(context, ACTION_TEST, 9, Next(key, at, Days.today()))
        val open = PendingIntent.getActivity(context, 3,
            Intent(context, MainActivity::class.java).setData(Uri.parse("ilia-app://calendar")),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        try {
            if (canExact(am)) am.setAlarmClock(AlarmManager.AlarmClockInfo(at, open), pi)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        } catch (_: SecurityException) { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi) }
    }

    /**
     * Below Android 12 no permission check is needed, so exact alarms are always treated as
     * allowed.
     */
    fun canExact(am: AlarmManager): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()

    /**
     * FLAG_UPDATE_CURRENT overwrites the extras of an existing PendingIntent with the same action
     * and code, so rescheduling carries the new key, at and jdn.
     */
    private fun pending(context: Context, action: String, code: Int, n: Next?): PendingIntent {
        val intent = Intent(context, AzanReceiver::class.java).setAction(action)
        n?.let { intent.putExtra("key", it.key.name).putExtra("at", it.at).putExtra("jdn", it.jdn) }
        return PendingIntent.getBroadcast(context, code, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
