/*
 * Immutable record of a dated occasion; solar picks which calendar m and d refer to.
 */
package ir.alrenix.ilia.calendar

data class Occasion(
    val solar: Boolean,
    val m: Int,
    val d: Int,
    val title: String,
    val kind: String,
    val holiday: Boolean,
    val amalTitle: String?,
    val amalUrl: String?,
)
