/*
 * The app's two button looks: a filled gold button for the main action of a card or page, and a
 * gold-outlined button, optionally with a leading icon, for secondary actions.
 */
package ir.alrenix.ilia.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.alrenix.ilia.ui.theme.Ilia

private val ButtonShape = RoundedCornerShape(12.dp)

/** Filled gold button with bold [text]; greyed out and inert while [enabled] is false. */
@Composable
fun GoldButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    val c = Ilia.colors
    Button(
        onClick, modifier, enabled, ButtonShape,
        ButtonDefaults.buttonColors(
            containerColor = c.gold, contentColor = c.onGold,
            disabledContainerColor = c.gold.copy(alpha = 0.35f), disabledContentColor = c.onGold.copy(alpha = 0.6f),
        ),
    ) { Text(text, fontWeight = FontWeight.Bold) }
}

/** Gold-outlined button with [text] and an optional leading [icon]. */
@Composable
fun OutlineButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, icon: ImageVector? = null) {
    OutlinedButton(
        onClick, modifier, shape = ButtonShape,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Ilia.colors.gold),
        border = BorderStroke(1.dp, Ilia.colors.gold.copy(alpha = 0.6f)),
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text)
    }
}
