/*
 * The Hijri (lunar) calendar as the app shows it: months begin on the days that the calendar
 * data's anchors give (moon sighting), shifted by the data's offset; days outside the anchors
 * follow the tabular (arithmetic) Islamic calendar.
 */
package ir.alrenix.ilia.calendar

object Hijri {
    val MONTHS = listOf("محرم", "صفر", "ربیع‌الاول", "ربیع‌الثانی", "جمادی‌الاول", "جمادی‌الثانی",
        "رجب", "شعبان", "رمضان", "شوال", "ذی‌القعده", "ذی‌الحجه")

    /** Hijri month [m] of year [y] begins on day [jdn]. */
    data class Start(val y: Int, val m: Int, val jdn: Int)

    /** JDN of a tabular Hijri date. */
    fun tabularJdn(y: Int, m: Int, d: Int): Int =
        (11 * y + 3) / 30 + 354 * y + 30 * m - (m - 1) / 2 + d + 1948440 - 385

    /** Tabular Hijri date of a JDN. */
    fun tabular(jdn: Int): YMD {
        var l = jdn - 1948440 + 10632
        val n = (l - 1) / 10631
        l = l - 10631 * n + 354
        val j = (10985 - l) / 5316 * (50 * l / 17719) + l / 5670 * (43 * l / 15238)
        l = l - (30 - j) / 15 * (17719 * j / 50) - j / 16 * (15238 * j / 43) + 29
        val m = 24 * l / 709
        return YMD(30 * n + j - 30, m, l - 709 * m / 24)
    }

    /** Hijri dates by the given anchors, each moved by [offset] days. */
    class Anchors(starts: List<Start>, private val offset: Int) {
        private val starts = starts.sortedBy { it.jdn }

        fun of(jdn: Int): YMD {
            val i = starts.indexOfLast { it.jdn + offset <= jdn }
            if (i >= 0) {
                val s = starts[i]
                val d = jdn - s.jdn - offset + 1
                val end = starts.getOrNull(i + 1)?.let { it.jdn + offset }
                    ?: (s.jdn + offset + tabularJdn(s.y + s.m / 12, s.m % 12 + 1, 1) - tabularJdn(s.y, s.m, 1))
                if (jdn < end) return YMD(s.y, s.m, d)
            }
            return tabular(jdn - offset)
        }
    }
}
