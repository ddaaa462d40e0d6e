/*
 * Day arithmetic on Julian day numbers (JDN), the one day key that the calendar, reminders,
 * prayer times and widgets share: Gregorian conversion, weekday and local midnight.
 */
package ir.alrenix.ilia.calendar

import java.util.Calendar

/** A calendar date: year, month (1-based) and day. */
data class YMD(val y: Int, val m: Int, val d: Int)

object Days {
    /** JDN of a Gregorian date. */
    fun fromGregorian(y: Int, m: Int, d: Int): Int {
        val a = (14 - m) / 12
        val yy = y + 4800 - a
        val mm = m + 12 * a - 3
        return d + (153 * mm + 2) / 5 + 365 * yy + yy / 4 - yy / 100 + yy / 400 - 32045
    }

    /** Gregorian date of a JDN. */
    fun gregorian(jdn: Int): YMD {
        val a = jdn + 32044
        val b = (4 * a + 3) / 146097
        val c = a - 146097 * b / 4
        val d = (4 * c + 3) / 1461
        val e = c - 1461 * d / 4
        val m = (5 * e + 2) / 153
        return YMD(100 * b + d - 4800 + m / 10, m + 3 - 12 * (m / 10), e - (153 * m + 2) / 5 + 1)
    }

    /** JDN of the calendar's local date. */
    fun of(c: Calendar): Int = fromGregorian(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))

    fun today(): Int = of(Calendar.getInstance())

    /** 0 = Sunday … 5 = Friday, 6 = Saturday. */
    fun weekday(jdn: Int): Int = (jdn + 1) % 7

    /** Local midnight at the start of the day, in epoch millis. */
    fun startMillis(jdn: Int): Long {
        val g = gregorian(jdn)
        return Calendar.getInstance().apply { clear(); set(g.y, g.m - 1, g.d) }.timeInMillis
    }
}
