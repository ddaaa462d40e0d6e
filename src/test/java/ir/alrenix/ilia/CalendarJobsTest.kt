/* Calendar jobs through the app's own classes: widgets, the date bar, personal items and their reminders, azan alarms and cities. */
package ir.alrenix.ilia

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.test.core.app.ApplicationProvider
import ir.alrenix.ilia.calendar.AzanNotify
import ir.alrenix.ilia.calendar.AzanScheduler
import ir.alrenix.ilia.calendar.AzanService
import ir.alrenix.ilia.calendar.CalendarBar
import ir.alrenix.ilia.calendar.Cities
import ir.alrenix.ilia.calendar.Days
import ir.alrenix.ilia.calendar.IliaWidget
import ir.alrenix.ilia.calendar.IliaWidgets
import ir.alrenix.ilia.calendar.Jalali
import ir.alrenix.ilia.calendar.PersonalItem
import ir.alrenix.ilia.calendar.PersonalStore
import ir.alrenix.ilia.calendar.PrayTimes.Key
import ir.alrenix.ilia.calendar.ReminderCenter
import ir.alrenix.ilia.calendar.SmallWidget
import ir.alrenix.ilia.ui.calendar.PersonalEditScreen
import ir.alrenix.ilia.util.fa
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlarmManager

/**
 * NATIVE graphics draw real pixels, which the widget test needs for its sameAs comparison.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CalendarJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use takes a fresh shadow of the application's AlarmManager.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Returns the first scheduled alarm whose PendingIntent wraps an intent with this action, or
     * null if there is none. from allows reading the alarms of another context.
     */
    private fun alarm(action: String, from: ShadowAlarmManager = alarms) = from.scheduledAlarms.find { shadowOf(it.operation).savedIntent.action == action }

    @Test
    fun widgetsShowToday() {
        val today = Days.today()
        val j = Jalali.of(today)
        // The expected text: the weekday name from WD, the Jalali day, the month name and the
        // year. MONTHS is indexed from zero, hence m - 1.
        val date = "${IliaWidgets.WD[Days.weekday(today)]} ${fa(j.d)} ${Jalali.MONTHS[j.m - 1]} ${fa(j.y)}"
        val wm = shadowOf(AppWidgetManager.getInstance(app))
        for ((cls, small) in listOf(IliaWidget::class.java to false, SmallWidget::class.java to true)) {
            // Creating each widget type with its own layout runs its update, which renders today's
            // date.
            val v = wm.getViewFor(wm.createWidget(cls, if (small) R.layout.widget_small else R.layout.widget_full))
            val shown = (v.findViewById<ImageView>(R.id.w_date).drawable as BitmapDrawable).bitmap
            // The date is shown as an image, so it is compared pixel by pixel with
            // IliaWidgets.text rendered using each kind's size and width: 14f and 126 for the
            // small widget, 17f and 276 for the full one.
            assertTrue(shown.sameAs(IliaWidgets.text(app, date, if (small) 14f else 17f, 0xFFEFD69A.toInt(), true, if (small) 126 else 276, 1)))
        }
        // The widget update must also schedule a tick alarm.
        assertNotNull(alarm(IliaWidgets.ACTION_TICK))
    }

    @Test
    fun dateBarFollowsItsSwitch() {
        // Without this permission the notification could not be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        CalendarBar.set(app, true)
        val title = nm.getNotification(CalendarBar.ID).extras.getCharSequence(Notification.EXTRA_TITLE).toString()
        // The date bar notification's title must contain the current Jalali month's name.
        assertTrue(title, Jalali.MONTHS[Jalali.of(Days.today()).m - 1] in title)
        CalendarBar.set(app, false)
        // Switching the bar off must remove its notification.
        assertNull(nm.getNotification(CalendarBar.ID))
    }

    @Test
    fun personalItemsAreKeptAndRemindInTime() {
        val store = AppGraph.personal
        // Two days ahead, so that every reminder time below is still in the future.
        val day = Days.today() + 2
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        a.setContent { PersonalEditScreen(PersonalItem.REMINDER, day, null) {} }
        IliaStart.idle(300)
        assertTrue(IliaStart.click(a.window.decorView, "ذخیره"))
        IliaStart.idle(300)
        // Saving with an empty title must show this prompt and store nothing.
        assertTrue("عنوان را بنویسید." in IliaStart.screenTexts(a.window.decorView))
        assertTrue(store.items.value.isEmpty())
        // minute 600 is 10:00, and lead 60 moves the alarm one hour earlier, to 9:00 on that day.
        val item = PersonalItem(kind = PersonalItem.REMINDER, title = "دیدار", jdn = day, minute = 600, lead = 60)
        // AppGraph's stores keep the Application of the first test run in this JVM, so the alarm is read from the store's own context.
        val set = shadowOf((PersonalStore::class.java.getDeclaredField("context").apply { isAccessible = true }.get(store) as Context).getSystemService(AlarmManager::class.java))
        store.save(item)
        // startMillis(day) + 9 h, from 600 minutes minus the 60-minute lead.
        assertEquals(Days.startMillis(day) + 9 * 3_600_000L, alarm(ReminderCenter.ACTION, set)!!.triggerAtTime)
        // The copy keeps the same id, so saving it replaces the first item rather than adding a
        // second one.
        store.save(item.copy(title = "دیدار تازه", minute = 11 * 60, lead = 24 * 60))
        assertEquals(listOf("دیدار تازه"), store.items.value.map { it.title })
        // 11:00 with a 24-hour lead gives 11:00 on the day before.
        assertEquals(Days.startMillis(day - 1) + 11 * 3_600_000L, alarm(ReminderCenter.ACTION, set)!!.triggerAtTime)
        store.delete(item.id)
        assertTrue(store.items.value.isEmpty())
        // Deleting the item must also cancel its alarm.
        assertNull(alarm(ReminderCenter.ACTION, set))
    }

    @Test
    fun azanAlarmStartsTheAzan() {
        val s = AppGraph.prayer
        // first() throws if the city list has no Mashhad, which fails the test.
        s.setCity(Cities.all(app).first { it.name == "مشهد" })
        s.setAzanAll(setOf(Key.Fajr, Key.Maghrib))
        AzanScheduler.schedule(app)
        val next = AzanScheduler.nextAzan(s.value)!!
        // Only Fajr and Maghrib are switched on, so the next azan must not be Dhuhr.
        assertTrue(next.key != Key.Dhuhr)
        val a = alarm(AzanScheduler.ACTION_AZAN)!!
        assertEquals(next.at, a.triggerAtTime)
        alarms.fireAlarm(a)
        // Idling the main looper delivers the fired alarm's broadcast, which must start
        // AzanService.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AzanService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val screen = shadowOf(AzanNotify.azan(app, next.key, next.at, true).fullScreenIntent).savedIntent
        // The azan notification's full-screen intent must resolve to an activity that the package
        // declares.
        assertNotNull(app.packageManager.resolveActivity(screen, 0))
    }

    @Test
    fun cityChangeMovesPrayerTimesInOrder() {
        val c = Cities.all(app)
        // The cities with the smallest and the largest longitude.
        val (west, east) = c.minBy { it.lng } to c.maxBy { it.lng }
        val s = AppGraph.prayer
        // Today and about half a year later, to cover two seasons.
        for (day in listOf(Days.today(), Days.today() + 182)) {
            s.setCity(west)
            val w = s.value.times(day)
            s.setCity(east)
            val e = s.value.times(day)
            // The earth turns 15° an hour, so noon in the east comes earlier by Δlng/15 hours; for
            // example, cities 9° apart give 0.6 h. The tolerance is 0.01 of the same unit.
            assertEquals((east.lng - west.lng) / 15, w[Key.Dhuhr] - e[Key.Dhuhr], 0.01)
            // For both cities, sorting the keys by their time must give Key.entries' own order, so
            // the day's times follow each other as the enum lists them.
            for (t in listOf(w, e)) assertEquals(Key.entries, Key.entries.sortedBy { t[it] })
        }
    }
}
