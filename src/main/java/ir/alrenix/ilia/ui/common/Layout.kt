/*
 * Small shared pieces: a width cap that keeps pages readable on tablets, the outlined text field
 * colors in the app palette, and opening a link in the device's browser.
 */
package ir.alrenix.ilia.ui.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.alrenix.ilia.ui.theme.Ilia

/** Centres [content] in a column at most 720 dp wide; narrower screens get the full width. */
@Composable
fun ReadableWidth(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Box(Modifier.widthIn(max = 720.dp).fillMaxSize()) { content() }
    }
}

/** OutlinedTextField colors: gold when focused, hairline borders and muted labels otherwise. */
@Composable
fun iliaFieldColors(): TextFieldColors {
    val c = Ilia.colors
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = c.text, unfocusedTextColor = c.text,
        focusedBorderColor = c.gold, unfocusedBorderColor = c.line,
        focusedLabelColor = c.gold, unfocusedLabelColor = c.muted, cursorColor = c.gold,
    )
}

/** Opens [url] in whichever app handles it, usually the browser; nothing happens if none does. */
fun openUrl(context: Context, url: String) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
