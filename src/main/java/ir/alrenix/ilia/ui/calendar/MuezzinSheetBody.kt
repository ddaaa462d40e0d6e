/*
 * Forces the muezzin picker list to lay out right-to-left, whatever the surrounding direction, by
 * providing Rtl through LocalLayoutDirection.
 */
package ir.alrenix.ilia.ui.calendar

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

import ir.alrenix.ilia.calendar.Muezzin

@Composable
internal fun ColumnScope.MuezzinSheetBody(
    forKey: String, list: List<Muezzin>, selected: String, preview: Preview, onPick: (Muezzin) -> Unit,
) = CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
    // Every argument is forwarded unchanged, so this wrapper changes only the layout direction.
    MuezzinList(forKey, list, selected, preview, onPick)
}
