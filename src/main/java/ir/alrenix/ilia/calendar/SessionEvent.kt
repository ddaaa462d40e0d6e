package ir.alrenix.ilia.calendar

/**
 * A calendar session: title, Julian day number, optional minute of the day, display text for its
 * time, place and link.
 */
data class SessionEvent(val id: String, val title: String, val jdn: Int, val minute: Int?, val whenText: String, val place: String, val url: String)
