package ir.alrenix.ilia.calendar

/** One day's Jalali and Hijri dates, and whether the day ends its month in each. */
class DayInfo(val jdn: Int, hijri: Hijri.Anchors) {
    val j = Jalali.of(jdn)
    val h = hijri.of(jdn)
    val jLast = Jalali.of(jdn + 1).d == 1
    val hLast = hijri.of(jdn + 1).d == 1
}
