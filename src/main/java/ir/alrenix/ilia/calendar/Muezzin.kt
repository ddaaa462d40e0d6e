/*
 * Immutable value describing one entry, which is either local or remote.
 */
package ir.alrenix.ilia.calendar

data class Muezzin(
    val id: String,
    val title: String,
    val raw: Int? = null,
    val url: String? = null,
    val size: Long = 0L,
    val sha: String = "",
    val marks: List<Int> = emptyList(),
) {
    /**
     * True whenever raw is null, even if url is also null.
     */
    val remote: Boolean
        get() = raw == null
}
