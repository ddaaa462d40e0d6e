/*
 * The Jalali (Solar Hijri) calendar, with the 33-year break table of the astronomical
 * calendar, valid for the years 1178 to 3177.
 */
package ir.alrenix.ilia.calendar

object Jalali {
    val MONTHS = listOf("فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
        "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند")

    private val BREAKS = intArrayOf(-61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210,
        1635, 2060, 2097, 2192, 2262, 2324, 2394, 2456, 3178)

    /** The Gregorian day of March on which year [jy] begins, and whether [jy] is leap. */
    private fun year(jy: Int): Pair<Int, Boolean> {
        val gy = jy + 621
        var leapJ = -14
        var jp = BREAKS[0]
        var jump = 0
        for (i in 1 until BREAKS.size) {
            val jm = BREAKS[i]
            jump = jm - jp
            if (jy < jm) break
            leapJ += jump / 33 * 8 + jump % 33 / 4
            jp = jm
        }
        var n = jy - jp
        leapJ += n / 33 * 8 + (n % 33 + 3) / 4
        if (jump % 33 == 4 && jump - n == 4) leapJ++
        val leapG = gy / 4 - (gy / 100 + 1) * 3 / 4 - 150
        if (jump - n < 6) n = n - jump + (jump + 4) / 33 * 33
        return (20 + leapJ - leapG) to (((n + 1) % 33 - 1) % 4 == 0)
    }

    /** JDN of a Jalali date. */
    fun toJdn(y: Int, m: Int, d: Int): Int =
        Days.fromGregorian(y + 621, 3, year(y).first) + (m - 1) * 31 - m / 7 * (m - 7) + d - 1

    /** Jalali date of a JDN. */
    fun of(jdn: Int): YMD {
        var jy = Days.gregorian(jdn).y - 621
        val (march, leap) = year(jy)
        var k = jdn - Days.fromGregorian(jy + 621, 3, march)
        if (k >= 0) {
            if (k <= 185) return YMD(jy, 1 + k / 31, k % 31 + 1)
            k -= 186
        } else {
            jy--
            k += 179
            if (year(jy).second) k++
        }
        return YMD(jy, 7 + k / 30, k % 30 + 1)
    }

    /** Days in a Jalali month. */
    fun monthLength(y: Int, m: Int): Int = if (m == 12) toJdn(y + 1, 1, 1) - toJdn(y, 12, 1) else if (m <= 6) 31 else 30
}
