/*
 * Holds one permission entry: its texts, grant and need flags, and an opener.
 */
package ir.alrenix.ilia.ui.calendar

import android.content.Context

data class Perm(
    val title: String, val desc: String, val granted: Boolean,
    val critical: Boolean, val open: (Context) -> Unit,
)
