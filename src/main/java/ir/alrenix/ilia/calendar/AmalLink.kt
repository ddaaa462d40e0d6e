package ir.alrenix.ilia.calendar

/** A link to the amaal of a Hijri month [m] (and day [d], or 0 for the whole month). */
data class AmalLink(val m: Int, val d: Int, val title: String, val url: String)
