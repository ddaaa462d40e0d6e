/*
 * Renders a text button that closes the manual time-adjustment panel by setting the shared
 * adjustOpen flag to false.
 */
package ir.alrenix.ilia.ui.calendar

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun AdjustDismissButton(adjustOpen: MutableState<Boolean>) {
    TextButton(onClick = { adjustOpen.value = false }) { Text("تمام") }
}
