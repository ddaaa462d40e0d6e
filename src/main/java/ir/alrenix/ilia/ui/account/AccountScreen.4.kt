/*
 * Keeps a profile error message in Compose state; actions launched by runProfileAction fill it
 * from an ApiException, and profileMessage reads it.
 */
package ir.alrenix.ilia.ui.account

import androidx.compose.runtime.MutableState
import ir.alrenix.ilia.data.ApiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun profileMessage(state: MutableState<String?>): String? = state.value

// Clears the message, then runs the block in the scope; an ApiException's message is stored in the state.
private fun runProfileAction(
    scope: CoroutineScope,
    state: MutableState<String?>,
    block: suspend () -> Unit,
) {
    // This is cleared before launch, so a previous error disappears while the new action runs.
    state.value = null
    scope.launch {
        try {
            block()
        } catch (exception: ApiException) {
            state.value = exception.message
        }
    }
}
