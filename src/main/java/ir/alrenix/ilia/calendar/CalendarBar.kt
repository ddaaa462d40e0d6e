/*
 * Keeps a silent, ongoing status notification showing today's Jalali date, its Hijri and Gregorian
 * equivalents and the next azan time. The "ilia_bar" preferences hold the state: an "on" flag,
 * plus a "dismissed" day number that is compared against Days.today(). refresh is the entry point:
 * it cancels the notification when the bar is off, otherwise calls build. build makes sure the
 * channel exists and assembles collapsed and expanded RemoteViews, both filled by row. row draws
 * its text as bitmaps through lines and dayBox, while dayIcon cuts the day number out of a white
 * circle for the small icon.
 */
package ir.alrenix.ilia.calendar

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.drawable.IconCompat
import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.R
import ir.alrenix.ilia.notify.NewsNotifications
import ir.alrenix.ilia.util.fa

/**
 * نوار تقویم دائمی در اعلان‌ها: تاریخ روز و وقت اذان بعدی.
 */
object CalendarBar {

    /**
     * Serves as the channel id in build and as the channel checked in blocked.
     */
    const val CH = "calendar_bar"
    /**
     * refresh posts and cancels under this same id, so each refresh replaces the one notification
     * instead of adding another.
     */
    const val ID = 70010
    /**
     * Action carried by the delete intent that build sends to AzanReceiver.
     */
    const val ACTION_DISMISS = "ir.alrenix.ilia.BAR_DISMISS"

    private fun prefs(c: Context) = c.getSharedPreferences("ilia_bar", Context.MODE_PRIVATE)

    /**
     * Defaults to false, so the bar stays off until set is called with true.
     */
    fun isOn(c: Context): Boolean = prefs(c).getBoolean("on", false)

    fun set(c: Context, on: Boolean) {
        // Any change also clears a stored dismissal, so switching the bar back on shows it the
        // same day. IliaWidgets.refresh is then asked to redraw.
        prefs(c).edit().putBoolean("on", on).remove("dismissed").apply()
        IliaWidgets.refresh(c)
    }

    /** بستن دستی — برای امروز. فردا خودش برمی‌گردد. */
    fun dismissed(c: Context) {
        // refresh hides the bar only while this value equals today's day number, so the next day
        // the mismatch brings the bar back without any cleanup.
        prefs(c).edit().putInt("dismissed", Days.today()).apply()
    }

    private val BLACK = 0xFF0B0B0C.toInt()
    private val TEXT = 0xFFEFD69A.toInt()
    private val SUB = 0xFFCDB173.toInt()
    private val GOLD = 0xFFE8CF92.toInt()

    /** اعلان‌های خاموشِ برنامه یا کانالِ بسته (اهمیتِ صفر) نوار را پنهان می‌کند. */
    fun blocked(c: Context): Boolean {
        // Returns true when app notifications are disabled, or on API 26+ when the channel exists
        // with IMPORTANCE_NONE. A channel that has not been created yet counts as not blocked.
        val m = NotificationManagerCompat.from(c)
        if (!m.areNotificationsEnabled()) return true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = c.getSystemService(NotificationManager::class.java).getNotificationChannel(CH)
            @Suppress("DEPRECATION")
            if (ch != null && ch.importance == NotificationManager.IMPORTANCE_NONE) return true
        }
        return false
    }

    /**
     * The off check runs first, so turning the bar off removes it even on a dismissed day. The
     * dismissed and canPost checks only return, leaving any already posted notification untouched.
     */
    fun refresh(context: Context, now: Long = System.currentTimeMillis()) {
        val m = NotificationManagerCompat.from(context)
        if (!isOn(context)) { m.cancel(ID); return }
        // بَستهٔ امروز موقّت است: فردا کارت خودکار برمی‌گردد …
        if (prefs(context).getInt("dismissed", 0) == Days.today()) return
        // … و فقط وقتی اجازهٔ اعلان باشد.
        if (!NewsNotifications.canPost(context)) return
        // A SecurityException from notify is swallowed, so refresh does not throw when posting is
        // refused.
        try { m.notify(ID, build(context, now)) } catch (_: SecurityException) { }
    }

    /**
     * The day number is read once here, so the icon, title and custom views describe the same day.
     */
    internal fun build(context: Context, now: Long): Notification {
        // کانالِ کم‌اهمیت و بدون نشان، نمایان روی صفحه‌قفل.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = context.getSystemService(NotificationManager::class.java)
            // کانال فقط اگر هنوز نباشد ساخته می‌شود.
            if (nm.getNotificationChannel(CH) == null) {
                nm.createNotificationChannel(NotificationChannel(
                    CH, "تقویم در اعلان‌ها",
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = "تاریخ روز و وقت اذان بعدی، همیشه در فهرست اعلان‌ها"
                    setShowBadge(false)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                })
            }
        }
        val today = Days.today()
        val ymd = Jalali.of(today)
        // کنار زدنِ اعلان، بستنِ امروز را ثبت می‌کند.
        val dismiss = PendingIntent.getBroadcast(context, 22,
            Intent(context, AzanReceiver::class.java).setAction(ACTION_DISMISS),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The title and text give a plain-text version alongside the custom views. Silent and
        // only-alert-once keep repeated refreshes from making a sound.
        return NotificationCompat.Builder(context, CH)
            .setSmallIcon(IconCompat.createWithBitmap(dayIcon(context, ymd.d)))
            .setColor(BLACK)
            .setContentTitle(dateLine(today))
            .setContentText(nextLine(now))
            .setStyle(androidx.core.app.NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(collapsed(context, now))
            .setCustomBigContentView(expanded(context, now))
            .setContentIntent(IliaWidgets.open(context, 33, "ilia-app://calendar"))
            .setDeleteIntent(dismiss)
            .setOngoing(true)
            .setSilent(true)
            .setOnlyAlertOnce(true).setShowWhen(false).setLocalOnly(true).setGroup("ilia_calendar_bar")
            .setPriority(NotificationCompat.PRIORITY_LOW).setCategory(NotificationCompat.CATEGORY_STATUS)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
    }

    private fun dateLine(today: Int): String {
        val ymd = Jalali.of(today)
        // Jalali months are 1-based, hence m - 1 when indexing MONTHS.
        return "${IliaWidgets.WD[Days.weekday(today)]} ${fa(ymd.d)} ${Jalali.MONTHS[ymd.m - 1]} ${fa(ymd.y)}"
    }

    private fun nextLine(now: Long): String {
        val prayer = AppGraph.prayer.value
        // Returns an empty string when nextAzan finds none, which leaves the third drawn line
        // blank. Otherwise it joins the prayer title, its time on day n.jdn and the city name.
        val n = AzanScheduler.nextAzan(prayer, now, false) ?: return ""
        return "${n.key.title} ${prayer.times(n.jdn).text(n.key)}  ·  ${prayer.city.name}"
    }

    /** نمای جمع‌شدهٔ اعلان. */
    internal fun collapsed(context: Context, now: Long): RemoteViews = RemoteViews(context.packageName, R.layout.notif_row).apply {
        setInt(R.id.n_row, "setBackgroundResource", R.drawable.notif_bg)
        row(context, this, now)
    }

    /** نمای بازشدهٔ اعلان، با مناسبتِ امروز اگر باشد. */
    internal fun expanded(context: Context, now: Long): RemoteViews = RemoteViews(context.packageName, R.layout.notif_full).apply {
        row(context, this, now)
        // Event width in dp is the screen width minus 120, clamped to 180..340. For example, 411
        // dp gives 291, and 280 dp gives 180.
        val w = (context.resources.configuration.screenWidthDp - 120).coerceIn(180, 340)
        val event = IliaWidgets.eventLine(context, Days.today(), false)
        // The event row is hidden whenever eventLine returns null.
        setViewVisibility(R.id.n_event, if (event == null) View.GONE else View.VISIBLE)
        if (event != null) IliaWidgets.img(this, R.id.n_event,
            IliaWidgets.text(context, "●  $event", 12.5f, GOLD, false, w, 2))
    }

    private fun row(context: Context, v: RemoteViews, now: Long) {
        val today = Days.today()
        v.setImageViewBitmap(R.id.n_day, dayBox(context, Jalali.of(today).d))
        val h = CalendarRepo.get(context).hijri.of(today)
        val g = Days.gregorian(today)
        val hd = "${fa(h.d)} ${Hijri.MONTHS[h.m - 1]} ${fa(h.y)}"
        // میلادی را اگر جا بود با سال می‌گذاریم.
        val gd = "${fa(g.d)} ${GM[g.m - 1]}"
        val date = dateLine(today)
        val sub = "$hd  ·  $gd ${fa(g.y)}"
        val next = nextLine(now)
        // Text width is the screen width minus 188 dp, clamped to 130..220. For example, 411 dp
        // gives 223, which becomes 220; 360 dp gives 172.
        val w = (context.resources.configuration.screenWidthDp - 188).coerceIn(130, 220)
        // زیرنویس‌ها از بلند به کوتاه؛ نخستینی که جا شود برداشته می‌شود.
        v.setImageViewBitmap(R.id.n_text, lines(context, date, listOf(sub, "$hd  ·  $gd", hd), next, w))
        // بیت‌مپ برای صفحه‌خوان متن ندارد، پس متنِ کامل را جدا می‌دهیم.
        v.setContentDescription(R.id.n_text, "$date، $hd، $gd ${fa(g.y)}، $next")
    }

    /**
     * Draws three right-aligned lines into one bitmap 48 dp tall, with baselines at 14.5, 29.2 and
     * 43 dp. The bitmap is only as wide as the widest line after shrinking.
     */
    private fun lines(context: Context, date: String, sub: List<String>, next: String, dp: Int): Bitmap {
        val dm = context.resources.displayMetrics
        val w = dp * dm.density
        val big = IliaWidgets.paint(context, 14f, TEXT, true)
        val mid = IliaWidgets.paint(context, 11.5f, SUB, false)
        val azn = IliaWidgets.paint(context, 11.5f, GOLD, true)
        // The 0.92 factor accepts a subtitle up to about 8.7% wider than w; the shrink step below
        // then scales it to fit. If no candidate fits, the last and shortest one is used anyway.
        fun fits(s: String) = mid.measureText(s) * 0.92f <= w
        val items = listOf(
            date to big,
            (sub.firstOrNull(::fits) ?: sub.last()) to mid,
            next to azn,
        )
        // خطِ بلندتر از عرض کوچک می‌شود تا جا شود.
        items.forEach { (s, p) ->
            val x = p.measureText(s)
            // Scales the size by 0.99·w/x. For example, with w = 600 px and x = 700 px the factor
            // is about 0.849, giving a width of about 594 px, just inside w.
            if (x > w) p.textSize *= 0.99f * w / x
            p.textAlign = Paint.Align.RIGHT
        }
        val pad = 2 * dm.density
        // Adds 2 dp of padding, and each line is drawn at full minus 1 dp, leaving a 1 dp margin
        // on both sides.
        val full = items.maxOf { it.second.measureText(it.first) } + pad
        // At least 1, because createBitmap rejects a zero width.
        val width = full.toInt().coerceAtLeast(1)
        val height = (48 * dm.density).toInt()
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            // Tags the bitmap with the device density so it is not rescaled as if it were at the
            // default density.
            density = dm.densityDpi
            val cv = Canvas(this)
            items.zip(listOf(14.5f, 29.2f, 43f)).forEach { (item, y) ->
                // U+200F نشانهٔ راست‌به‌چپ است تا جهتِ خط فارسی بماند.
                cv.drawText("\u200F" + item.first, full - dm.density, y * dm.density, item.second)
            }
        }
    }

    private fun dayBox(context: Context, day: Int): Bitmap {
        val dm = context.resources.displayMetrics
        // A 40 dp square with 9 dp corner radii, holding the day number centred in black.
        val size = (40 * dm.density).toInt()
        return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
            density = dm.densityDpi
            val cv = Canvas(this)
            cv.drawRoundRect(RectF(0f, 0f, size.toFloat(), size.toFloat()), 9 * dm.density,
                9 * dm.density, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = GOLD })
            centered(cv, fa(day), IliaWidgets.paint(context, 25f, BLACK, true), size / 2f, size / 2f)
        }
    }

    /** نمادِ کوچکِ اعلان با شمارهٔ روز که از دایره بریده شده. */
    internal fun dayIcon(context: Context, day: Int): Bitmap {
        val dm = context.resources.displayMetrics
        // 24 dp icon; the digits are shrunk to fit inside the circle.
        val size = (24 * dm.density).toInt()
        return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
            density = dm.densityDpi
            val cv = Canvas(this)
            val c = size / 2f
            cv.drawCircle(c, c, c, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
            val t = IliaWidgets.paint(context, 18f, Color.BLACK, true)
            val b = Rect()
            val label = fa(day)
            t.getTextBounds(label, 0, label.length, b)
            // عدد باید در ۰/۷۴ عرض و ۰/۶ ارتفاعِ دایره جا شود.
            t.textSize *= minOf(1f, 0.74f * size / b.width(), 0.60f * size / b.height())
            // DST_OUT erases circle pixels under the glyphs, so the digits become transparent
            // holes. The system draws small icons from their alpha alone.
            t.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
            centered(cv, label, t, c, c)
        }
    }

    private val GM = listOf("ژانویه", "فوریه", "مارس", "آوریل", "مه", "ژوئن",
        "ژوئیه", "اوت", "سپتامبر", "اکتبر", "نوامبر", "دسامبر")

    /**
     * Forces left alignment because the bounds are measured from a left origin. This changes the
     * caller's paint. Subtracting the exact centre of the glyph bounds puts the visible text's
     * centre at (x, y) on both axes.
     */
    private fun centered(cv: Canvas, s: String, p: Paint, x: Float, y: Float) {
        val b = Rect(); p.textAlign = Paint.Align.LEFT; p.getTextBounds(s, 0, s.length, b)
        cv.drawText(s, x - b.exactCenterX(), y - b.exactCenterY(), p)
    }
}
