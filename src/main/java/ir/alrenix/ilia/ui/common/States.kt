/*
 * Whole-area states of a loading page: rememberLoad runs a suspend load and keeps its outcome in
 * a LoadState; Loadable shows a spinner, the error with a retry button, or the loaded data; the
 * empty and error messages are also used on their own.
 */
package ir.alrenix.ilia.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ir.alrenix.ilia.ui.theme.Ilia
import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs [load] when first shown, whenever [key] changes and on each retry. The state's data stays
 * null until a load succeeds; a failure's message becomes its error.
 */
@Composable
fun <T> rememberLoad(key: Any?, load: suspend () -> T): LoadState<T?> {
    var data by remember(key) { mutableStateOf<T?>(null) }
    var error by remember(key) { mutableStateOf<String?>(null) }
    var loading by remember(key) { mutableStateOf(true) }
    var tries by remember(key) { mutableIntStateOf(0) }
    LaunchedEffect(key, tries) {
        error = null
        loading = true
        try {
            data = load()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message ?: "خطایی رخ داد."
        }
        loading = false
    }
    return LoadState(data, error, loading, { tries++ })
}

/** Shows [content] with the loaded data, else the error with its retry, else a spinner. */
@Composable
fun <T> Loadable(state: LoadState<T?>, content: @Composable (T) -> Unit) {
    val data = state.data
    when {
        data != null -> content(data)
        state.error != null -> ErrorState(state.error, state.retry)
        else -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = Ilia.colors.gold) }
    }
}

/** A centred message for a list with nothing in it. */
@Composable
fun EmptyState(text: String) {
    Message(Icons.Outlined.Inbox, text) {}
}

/** A centred error [message] with a button that calls [onRetry]. */
@Composable
fun ErrorState(message: String, onRetry: () -> Unit) {
    Message(Icons.Outlined.ErrorOutline, message) { OutlineButton("تلاش دوباره", onClick = onRetry) }
}

@Composable
private fun Message(icon: ImageVector, text: String, action: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, Modifier.size(48.dp), tint = Ilia.colors.faint)
        Text(text, color = Ilia.colors.muted, textAlign = TextAlign.Center)
        action()
    }
}
