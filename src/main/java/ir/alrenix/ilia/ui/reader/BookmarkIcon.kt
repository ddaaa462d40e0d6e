/*
 * Draws the bookmark glyph, filled when on is true and outlined otherwise, so one composable shows
 * both states.
 */
package ir.alrenix.ilia.ui.reader

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ir.alrenix.ilia.ui.theme.Ilia

@Composable
fun BookmarkIcon(on: Boolean) {
    // The content description is one fixed label that does not change with on.
    Icon(
        imageVector = if (on) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
        contentDescription = "نشانه",
        // Gold when bookmarked, white otherwise.
        tint = if (on) Ilia.colors.gold else Color.White,
    )
}
