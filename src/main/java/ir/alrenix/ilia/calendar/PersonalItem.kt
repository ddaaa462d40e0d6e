/*
 * Holds a serializable calendar item and decides whether it falls on a given day. The caller
 * passes the day's JDN with its Jalali and Hijri dates and month-end flags already computed.
 * occursOn converts the item's own first day into the same calendar and compares month and day
 * against them. The companion holds the kind constants and the repeat and lead choices.
 */
package ir.alrenix.ilia.calendar

import java.util.UUID
import kotlinx.serialization.Serializable

/** A user-created item on the calendar: a reminder or a meeting.
 *
 * Repetition: "every month" means the same Jalali day of the month, "every
 * Jalali year" the same Jalali month and day, "every Hijri year" the same
 * Hijri month and day. A day that does not exist in a given month (the 31st
 * in a month of 30 days) falls on that month's last day instead. */
@Serializable
data class PersonalItem(
    val id: String = UUID.randomUUID().toString(),
    val kind: String, // REMINDER or MEETING
    val title: String,
    /** The first day, as a JDN; days only, the time rides in "minute". */
    val jdn: Int,
    /** Minutes from midnight. */
    val minute: Int,
    /** End time in minutes from midnight, or null. */
    val endMinute: Int? = null,
    val place: String = "",
    val note: String = "",
    /** Minutes before the item to alert; one of LEADS. */
    val lead: Int = 0,
    /** One of REPEATS; "none" for a one-off item. */
    val repeat: String = "none",
) {
    /**
     * A getter with no backing field, so it is derived from kind on each read and not stored when
     * serialized.
     */
    val meeting: Boolean get() = kind == MEETING

    /** True when the item starts on/before this day and falls on it. [j] is
     * the day in the Jalali calendar, [h] the day in the Hijri calendar, and
     * [jLast]/[hLast] mark that day as the last of its month, so an item
     * anchored on a later day of the month that does not exist there lands on
     * it instead. */
    fun occursOn(
        day: Int,
        j: YMD,
        h: YMD,
        jLast: Boolean,
        hLast: Boolean,
        hijri: Hijri.Anchors,
    ): Boolean {
        // Days before the first day never match, whatever the repeat.
        if (day < jdn) return false
        // The first day always matches, even for repeat "none", which otherwise falls to the else
        // branch.
        if (day == jdn) return true
        return when (repeat) {
            "daily" -> true
            "weekly" -> (day - jdn) % 7 == 0
            "monthly" -> {
                val date = Jalali.of(jdn)
                // An item anchored on the 31st, checked on day 30 when that is the month's last
                // day: 31 > 30 and jLast both hold, so it matches.
                date.d == j.d || (jLast && date.d > j.d)
            }
            "jalali" -> {
                val date = Jalali.of(jdn)
                date.m == j.m && (date.d == j.d || (jLast && date.d > j.d))
            }
            "hijri" -> {
                // Converted with the caller's Hijri anchors, so the result follows whatever
                // anchors are passed in.
                val date = hijri.of(jdn)
                date.m == h.m && (date.d == h.d || (hLast && date.d > h.d))
            }
            else -> false
        }
    }

    companion object {
        const val REMINDER = "reminder"
        const val MEETING = "meeting"

        /** [repeat key, Persian label] shown in the repeat dropdown. */
        val REPEATS = listOf(
            "none" to "بدون تکرار",
            "daily" to "هر روز",
            "weekly" to "هر هفته",
            "monthly" to "هر ماه",
            "jalali" to "هر سال شمسی",
            "hijri" to "هر سال قمری",
        )

        /** [lead minutes, Persian label]; 0 = at the time itself. */
        val LEADS = listOf(
            0 to "سر وقت",
            15 to "۱۵ دقیقه قبل",
            60 to "۱ ساعت قبل",
            24 * 60 to "۱ روز قبل",
        )
    }
}
