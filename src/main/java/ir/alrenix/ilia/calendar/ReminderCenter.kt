/*
 * Builds and shows on-device reminders for personal day items, teacher sessions and Ramadan sahar
 * and iftar times. dues turns each day in a time window into Due records, keeps those inside
 * (from, to] and sorts them; collect feeds it the current app state. schedule sets one
 * AlarmManager broadcast for the earliest upcoming Due. fire shows what fell due since lastFired
 * and then reschedules. lastFired is the state the two share: schedule sets it on first run so
 * past items are not shown, and fire moves it to now after every run.
 */
package ir.alrenix.ilia.calendar

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.notify.NewsNotifications
import ir.alrenix.ilia.util.fa
import java.util.Calendar

/**
 * مرکز یادآوری‌های گوشی؛ همه محلی و روی دستگاه:
 *
 * • یادآوری‌های شخصیِ روز (با فاصلهٔ «قبل از شروع»)
 * • جلسات استاد: روزِ قبل یا ۲ ساعت پیش
 * • وقتِ سحر + افطار در ماه رمضان (وقت‌های PrayTimes)
 *
 * مستقل از هشدار اذان؛ هر بار فقط زنگِ بعدی با AlarmManager چیده می‌شود.
 */
object ReminderCenter {

    /**
     * Channel ids; the sahar channel is kept apart so it can carry its own alarm sound.
     */
    private const val CH = "reminders"
    private const val CH_SAHAR = "sahar"
    /**
     * Action of the broadcast sent to AzanReceiver; schedule builds the same PendingIntent every
     * time under request code 20.
     */
    const val ACTION = "ir.alrenix.ilia.REMINDER"
    /**
     * Milliseconds in one day (86,400,000).
     */
    private const val DAY = 86400000L

    /**
     * One pending notification; at is epoch ms, and lateMs is how long after at it may still be
     * shown (a day by default, 12 h for sessions, 10 min for sahar and iftar).
     */
    data class Due(
        val at: Long,
        val tag: String,      // شناسهٔ پایدار؛ شمارهٔ نوتیف از روی آن ساخته می‌شود
        val title: String,
        val text: String,
        val link: String,
        val channel: String = CH,
        val lateMs: Long = DAY,   // بیشترین دیرکردی که هنوز نشان داده می‌شود
    )

    /** لحظهٔ یک روز و دقیقه در مبنای **وقتِ گوشی** */
    fun local(jdn: Int, minute: Int): Long {
        val (y, m, d) = Days.gregorian(jdn)
        return Calendar.getInstance().apply {
            // clear() zeroes seconds and milliseconds so the result lands exactly on the minute in
            // the device's default time zone; minute 750 gives 12:30.
            clear()
            set(y, m - 1, d, minute / 60, minute % 60)
        }.timeInMillis
    }

    /**
     * Formats minutes since midnight as HH:mm through fa; the hour wraps with % 24, so 1530 gives
     * 01:30.
     */
    fun hm(minute: Int): String {
        return fa(String.format("%02d:%02d", minute / 60 % 24, minute % 60))
    }

    /** لحظهٔ «زمانِ یادآوری» یک جلسه */
    fun sessionAt(s: SessionEvent, mode: String): Long? = when (mode) {
        // دو ساعت پیش از جلسه؛ بدون ساعتِ جلسه یادآوری ندارد
        "hours" -> s.minute?.let { Days.startMillis(s.jdn) + it * 60_000L - 2 * 3600_000L }
        // روزِ قبل، همان ساعتِ خودِ جلسه (اگر ساعت نبود: ۶ عصر)
        else -> (s.minute ?.let { Days.startMillis(s.jdn - 1) + it * 60_000L }
            ?: (Days.startMillis(s.jdn - 1) + 18 * 3_600_000L))
    }

    /** نخستین حالتِ یادآوری («day» یا «hours») که زمانش هنوز نرسیده؛ وگرنه null */
    fun sessionMode(s: SessionEvent, now: Long = System.currentTimeMillis()): String? =
        listOf("day", "hours").firstOrNull { (sessionAt(s, it) ?: 0L) > now }

    /**
     * همهٔ زنگ‌های (from, to]، مرتب بر اساس زمان.
     */
    fun dues(
        data: CalData, prefs: PrayerPrefs, items: List<PersonalItem>,
        sessions: Map<String, String>, sessionsAll: Boolean,
        from: Long, to: Long,
    ): List<Due> {
        val out = ArrayList<Due>()
        // The window is half-open: a Due exactly at from is dropped, so a run starting at
        // lastFired does not repeat the alarm that ended the last run.
        fun add(d: Due) { if (d.at > from && d.at <= to) out.add(d) }
        val c = Calendar.getInstance().apply { timeInMillis = from }
        // Scans from one day before from's day to two days after to's day, because a reminder's
        // time can fall on a different day than its item (lead time, or a "day"-mode session
        // firing on jdn-1); add trims the extras.
        val j0 = Days.of(c) - 1
        c.timeInMillis = to
        val j1 = Days.of(c) + 2
        var j = j0
        while (j <= j1) {
            // DayInfo supplies the calendar dates for day j used by occursOn and by the Ramadan
            // check below.
            val di = DayInfo(j, data.hijri)
            // یادآوری‌های روزِ شما
            items.forEach {
                if (it.occursOn(j, di.j, di.h, di.jLast, di.hLast, data.hijri)) {
                    // For minute 720 and endMinute 780, range reads 12:00 تا 13:00; without an end
                    // time it is just the start.
                    val range = it.endMinute?.let { e -> "${hm(it.minute)} تا ${hm(e)}" } ?: hm(it.minute)
                    // Only a positive lead that matches a LEADS entry gets text; otherwise leadTxt
                    // is null and listOfNotNull drops it.
                    val leadTxt = PersonalItem.LEADS.find { l -> l.first == it.lead && it.lead > 0 }
                        ?.second?.replace("قبل", "دیگر")   // «۱۵ دقیقه دیگر · ساعت ۱۲:۰۰»
                    // Start time minus lead: minute 600 with lead 30 fires at 09:30. The tag is
                    // the same for every occurrence of an item, so its notification is updated
                    // rather than added again.
                    add(Due(
                        at = local(j, it.minute) - it.lead * 60_000L,
                        tag = "p:${it.id}",
                        title = (if (it.meeting) "جلسه: " else "") + it.title,
                        text = listOfNotNull(leadTxt, "ساعت $range", it.place.takeIf { p -> p.isNotBlank() }, it.note.takeIf { n -> n.isNotBlank() })
                            .joinToString(" · "),
                        link = "ilia-app://calendar?day=$j",
                    ))
                }
            }
            // جلسات استاد — فقط آن‌هایی که روشن شده‌اند (یا همه، اگر sessionsAll)
            data.sessionsOn(j).forEach { s ->
                val mode = sessions[s.id] ?: if (sessionsAll) "day" else return@forEach
                // Sessions missing from the map are skipped unless sessionsAll, which defaults
                // them to "day"; "hours" mode with no session minute has no time and is skipped.
                val at = sessionAt(s, mode) ?: return@forEach
                // appendQueryParameter percent-encodes the session url into the link.
                add(Due(
                    at = at,
                    tag = "s:${s.id}",
                    title = "جلسه استاد: " + s.title,
                    text = listOf(
                        if (mode == "hours") "تا ۲ ساعت دیگر" else "فردا", s.whenText.ifBlank { s.minute?.let { "ساعت ${hm(it)}" }.orEmpty() }, s.place,
                    ).filter { t -> t.isNotBlank() }.joinToString(" · "),
                    link = Uri.parse("ilia-app://open").buildUpon().appendQueryParameter("url", s.url).build().toString(),
                    lateMs = 12 * 3_600_000L,
                ))
            }
            // سحر و افطار — فقط در ماه رمضان (ماه نهم قمری) و با شهرِ انتخاب‌شده.
            // فقط روشن‌ها زنگ می‌زنند.
            if (di.h.m == 9 && prefs.cityChosen && (prefs.saharOn || prefs.iftarOn)) {
                // Prayer times for day j at the chosen city.
                val t = prefs.times(j)
                // Fires saharMin minutes before Fajr: Fajr 04:50 with saharMin 45 gives 04:05.
                if (prefs.saharOn) add(Due(
                    at = t.millis(PrayTimes.Key.Fajr) - prefs.saharMin * 60_000L,
                    tag = "r:sahar",
                    title = "وقت سحر",
                    text = fa(prefs.saharMin) + " دقیقه تا اذان صبح (${t.text(PrayTimes.Key.Fajr)}) به افق ${prefs.city.name}",
                    link = "ilia-app://calendar?tab=times",
                    channel = CH_SAHAR,   // کانالِ الارم (مختصِ سحر)
                    lateMs = 10 * 60_000L,   // دیرتر از ۱۰ دقیقه دیگر نشان داده نمی‌شود
                ))
                // Iftar fires at Maghrib itself, with no lead.
                if (prefs.iftarOn) add(Due(
                    at = t.millis(PrayTimes.Key.Maghrib),
                    tag = "r:iftar",
                    title = "وقت افطار",
                    text = "اذان مغرب به افق ${prefs.city.name}، ساعت ${t.text(PrayTimes.Key.Maghrib)}",
                    link = "ilia-app://calendar?tab=times",
                    channel = CH,
                    lateMs = 10 * 60_000L,
                ))
            }
            // The break after j1 makes the range inclusive, so the body runs once for each day
            // j0..j1.
            if (j == j1) break; j++
        }
        // Ascending order lets schedule take the first entry as the next alarm and lets fire keep
        // the latest ones with takeLast.
        return out.sortedBy { it.at }
    }

    /** بیشترین تعداد زنگ‌هایی که در یک نوبت نشان داده می‌شوند */
    private const val BURST = 8

    /**
     * یک نوبت شلیک: همهٔ زنگ‌های سررسیده از آخرین نوبت تا الآن (حداکثر دو روزِ گذشته).
     * فقط آن‌هایی که دیرکردشان از lateMs بیشتر نیست، و از آن‌ها فقط BURST تای آخر نشان داده می‌شوند.
     * آخر، در صورت نیاز، زمان‌بند صدا زده می‌شود.
     */
    fun fire(context: Context, reschedule: Boolean = true) {
        val personal = AppGraph.personal
        val now = System.currentTimeMillis()
        // lastFired 0 means it was never set; a value after now (clock moved back) also skips
        // showing, and both cases just reset it below.
        val prev = personal.lastFired
        if (prev in 1..now) {
            // The lookback is capped at two days: if prev was five days ago, from becomes now
            // minus two days.
            val due = collect(context, maxOf(prev, now - 2 * DAY), now)
            // Drops items shown too late: a sahar due at 04:05 seen at 04:20 is 15 min late, past
            // its 10 min limit. Of the rest, only the 8 latest are shown.
            due.filter { now - it.at <= it.lateMs }
                .takeLast(BURST).forEach { show(context, it) }
        }
        // Moved forward even when nothing was shown, so the same window is never replayed.
        personal.lastFired = now
        if (reschedule) schedule(context)
    }

    /** همهٔ زنگ‌های (from, to]، مرتب — پایهٔ شلیک و زمان‌بند */
    private fun collect(context: Context, from: Long, to: Long): List<Due> {
        val personal = AppGraph.personal
        return dues(
            data = CalendarRepo.get(context),
            prefs = AppGraph.prayer.value,
            items = personal.items.value,
            sessions = personal.sessions.value,
            sessionsAll = personal.sessionsAll.value,
            from = from, to = to,
        )
    }

    /**
     * زمان‌بند: فقط زنگِ **بعدی** را می‌چیند؛ اول در سه روزِ آینده، وگرنه تا ۳۸۵ روزِ بعد.
     */
    fun schedule(context: Context) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        // Same request code, target and action each time, so cancel followed by set replaces any
        // earlier alarm.
        val pi = PendingIntent.getBroadcast(
            context, 20,
            Intent(context, AzanReceiver::class.java).setAction(ACTION),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        am.cancel(pi)
        val personal = AppGraph.personal
        val now = System.currentTimeMillis()
        // On first use, history is marked as already fired so old reminders stay silent.
        if (personal.lastFired == 0L) personal.lastFired = now   // نصبِ تازه: گذشته را شلیک نکن
        // Searches three days ahead first, then up to 385 days; if nothing is found, it returns
        // with the alarm cancelled.
        val next = collect(context, now, now + 3 * DAY).firstOrNull()
            ?: collect(context, now, now + 385 * DAY).firstOrNull()
            ?: return
        try {
            // Uses exact alarms when AzanScheduler.canExact allows them, otherwise an inexact
            // alarm that may arrive late.
            if (AzanScheduler.canExact(am))
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.at, pi)
            else
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.at, pi)
        } catch (_: SecurityException) {
            // If the exact alarm is refused with SecurityException, it falls back to an inexact
            // alarm.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.at, pi)
        }
    }

    private fun channels(context: Context) {
        // Notification channels exist only from Android O onward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = context.getSystemService(NotificationManager::class.java)
        // A channel is created only when missing, so settings on an existing channel stay as they
        // are.
        if (mgr.getNotificationChannel(CH) == null) {
            mgr.createNotificationChannel(NotificationChannel(CH, "یادآوری\u200cها و جلسات", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "یادآوری\u200cهای روز، جلسه\u200cهای شما، جلسات استاد و افطار"
            })
        }
        // بیدارباش سحر: کانالِ جدا با صدای زنگِ هشدارِ گوشی
        if (mgr.getNotificationChannel(CH_SAHAR) == null) {
            mgr.createNotificationChannel(NotificationChannel(CH_SAHAR, "بیدارباش سحر (رمضان)", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "با صدای زنگ هشدار گوشی"
                // Uses the default alarm sound, or the notification sound if no alarm sound is
                // set, played with alarm usage.
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
                )
                enableVibration(true)
            })
        }
    }

    private fun show(context: Context, d: Due) {
        // Nothing is shown when NewsNotifications.canPost returns false.
        if (!NewsNotifications.canPost(context)) return
        channels(context)
        // Tapping opens MainActivity with the link as data; SINGLE_TOP reuses an activity already
        // on top.
        val tap = Intent(context, ir.alrenix.ilia.MainActivity::class.java)
            .setData(Uri.parse(d.link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // requestCode پایدار از روی tag ⇒ به‌روزکردن به‌جای انباشت
        val rid = 80_000 + (d.tag.hashCode() and 0xffff)
        // rid is 80000 plus the low 16 bits of the tag's hash, so it falls in 80000–145535. It
        // serves as both the notification id and the tap intent's request code.
        val b = NotificationCompat.Builder(context, d.channel)
            .setSmallIcon(ir.alrenix.ilia.R.drawable.ic_notification)
            .setContentTitle(d.title)
            .setContentText(d.text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(d.text))
            .setCategory(if (d.channel == CH_SAHAR) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setWhen(d.at).setShowWhen(true)
            .setContentIntent(PendingIntent.getActivity(context, rid, tap,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .setAutoCancel(true)
        // A SecurityException from notify is caught and ignored, so the reminder is simply not
        // shown.
        try { NotificationManagerCompat.from(context).notify(rid, b.build()) } catch (_: SecurityException) {}
    }
}
