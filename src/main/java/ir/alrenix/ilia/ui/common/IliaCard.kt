/*
 * Card surface and page title bar shared by the native screens: the card is a rounded, hairline-
 * bordered panel that is clickable only when given an onClick; the top bar is a one-line title.
 */
package ir.alrenix.ilia.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ir.alrenix.ilia.ui.theme.Ilia

private val CardShape = RoundedCornerShape(16.dp)

/** A card panel around [content]; with a non-null [onClick] the whole card is tappable. */
@Composable
fun IliaCard(modifier: Modifier = Modifier, onClick: (() -> Unit)? = null, content: @Composable () -> Unit) {
    val m = modifier.clip(CardShape).let { if (onClick != null) it.clickable(onClick = onClick) else it }
    Surface(
        m, CardShape, Ilia.colors.card, Ilia.colors.text,
        border = BorderStroke(1.dp, Ilia.colors.line), content = content,
    )
}

/** The title bar of a native page: [title] on one line over a hairline. */
@Composable
fun IliaTopBar(title: String) {
    Box(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 20.dp), contentAlignment = Alignment.CenterStart) {
        Text(
            title, color = Ilia.colors.text, style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
    HorizontalDivider(color = Ilia.colors.line)
}
