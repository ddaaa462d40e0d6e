/*
 * Shows AdjustList and, on each change it reports, calls changed(context) and then the onAdjusted
 * callback.
 */
package ir.alrenix.ilia.ui.calendar

import android.content.Context
import androidx.compose.runtime.Composable

internal class AdjustListContent(private val context: Context, private val onAdjusted: () -> Unit) {
    @Composable
    operator fun invoke() {
        AdjustList(onChange = { changed(context).also { onAdjusted() } })
    }
}
