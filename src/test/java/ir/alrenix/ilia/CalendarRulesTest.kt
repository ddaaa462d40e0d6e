/* Rules the calendar, reminders and widgets rest on: date conversion, month ends, holidays and repeats. */
package ir.alrenix.ilia

import ir.alrenix.ilia.calendar.CalData
import ir.alrenix.ilia.calendar.DayInfo
import ir.alrenix.ilia.calendar.Days
import ir.alrenix.ilia.calendar.Hijri
import ir.alrenix.ilia.calendar.Jalali
import ir.alrenix.ilia.calendar.PersonalItem
import ir.alrenix.ilia.calendar.YMD
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Plain JUnit: these rules need no Android runtime.
 */
class CalendarRulesTest {
    /**
     * Empty data, so the holiday check below rests on the weekday alone.
     */
    private val data = CalData(emptyList(), 0, emptyList(), emptyList())

    @Test
    fun convertsBetweenCalendars() {
        // Days are plain day numbers, so adding or subtracting 1 moves by one day.
        val nowruz = Days.fromGregorian(2025, 3, 21)
        assertEquals(YMD(1404, 1, 1), Jalali.of(nowruz))
        assertEquals(YMD(1403, 12, 30), Jalali.of(nowruz - 1)) // 1403 is a leap year
        assertEquals(nowruz, Jalali.toJdn(1404, 1, 1))
        assertEquals(YMD(2025, 3, 21), Days.gregorian(nowruz))
        assertEquals(YMD(1446, 9, 21), Hijri.tabular(nowruz))
        assertEquals(5, Days.weekday(nowruz)) // a Friday
    }

    @Test
    fun anchorsDecideHijriMonths() {
        val start = Days.fromGregorian(2025, 3, 1)
        // Month 9 starts at start and month 10 at start + 29. The checks below show how of()
        // places days against these anchors.
        val anchors = Hijri.Anchors(listOf(Hijri.Start(1446, 9, start), Hijri.Start(1446, 10, start + 29)), 1)
        // start + 1 is the 1st, start + 29 is the 29th and start + 30 is the 1st of month 10.
        assertEquals(YMD(1446, 9, 1), anchors.of(start + 1))
        assertEquals(YMD(1446, 9, 29), anchors.of(start + 29))
        assertEquals(YMD(1446, 10, 1), anchors.of(start + 30))
        // start + 29 closes month 9, so its hLast flag is set.
        assertTrue(DayInfo(start + 29, anchors).hLast)
    }

    @Test
    fun fridaysAreHolidays() {
        val friday = Days.fromGregorian(2025, 3, 21)
        assertTrue(data.isHoliday(friday))
        // The Thursday before that Friday is not a holiday.
        assertFalse(data.isHoliday(friday - 1))
    }

    @Test
    fun repeatsLandOnTheMonthsLastDay() {
        // A monthly repeat that starts on the 31st of Farvardin.
        val first = Jalali.toJdn(1404, 1, 31)
        val item = PersonalItem(kind = PersonalItem.REMINDER, title = "t", jdn = first, minute = 600, repeat = "monthly")
        // DayInfo supplies each day's Jalali and Hijri dates and month-end flags.
        fun on(day: Int) = DayInfo(day, data.hijri).let { item.occursOn(day, it.j, it.h, it.jLast, it.hLast, data.hijri) }
        assertTrue(on(first))
        assertFalse(on(first - 1))
        assertTrue(on(Jalali.toJdn(1404, 2, 31)))
        // Mehr has only 30 days, so the repeat falls on the 30th, that month's last day.
        assertTrue(on(Jalali.toJdn(1404, 7, 30))) // Mehr has 30 days
        assertFalse(on(Jalali.toJdn(1404, 7, 29)))
        val weekly = item.copy(repeat = "weekly")
        // The weekly check ignores the dates and flags passed in, which are zero and false here.
        // Day first + 14 is two weeks on and matches; first + 3 does not.
        assertTrue(weekly.occursOn(first + 14, YMD(0, 0, 0), YMD(0, 0, 0), false, false, data.hijri))
        assertFalse(weekly.occursOn(first + 3, YMD(0, 0, 0), YMD(0, 0, 0), false, false, data.hijri))
    }
}
