/*
 * Renders a theme option's text with FitText in the labelLarge typography style.
 */
package ir.alrenix.ilia.ui.account

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import ir.alrenix.ilia.ui.common.FitText

@Composable
fun ThemeCardLabel(label: String) {
    FitText(
        label,
        style = MaterialTheme.typography.labelLarge
    )
}
