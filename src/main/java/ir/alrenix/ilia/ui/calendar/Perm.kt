/*
 * Holds one permission entry: its texts, grant and need flags, and an opener.
 */
package ir.alrenix.ilia.ui.calendar

import android.content.Context

data class Perm(
    val title: String, val why: String, val ok: Boolean,
    val needed: Boolean, val open: (Context) -> Unit,
)
