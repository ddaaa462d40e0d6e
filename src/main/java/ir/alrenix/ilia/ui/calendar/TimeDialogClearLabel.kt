/*
 * Renders a muted label for a row, using one text when a clear action is supplied and another when
 * clear is null.
 */
package ir.alrenix.ilia.ui.calendar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ir.alrenix.ilia.ui.theme.Ilia

internal class TimeDialogClearLabel(private val clear: (() -> Unit)?) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (clear != null) "بدون ساعت پایان" else "انصراف", color = Ilia.colors.muted)
    }
}
