/*
 * Sets the password on the server, refreshes the profile, then closes the form, marks it done and
 * clears both fields; a throwing call skips those state changes.
 */
package ir.alrenix.ilia.ui.account

import androidx.compose.runtime.MutableState
import ir.alrenix.ilia.AppGraph

suspend fun passwordCardSubmit(
    hasPassword: Boolean,
    newPassword: MutableState<String>,
    currentPassword: MutableState<String>,
    open: MutableState<Boolean>,
    done: MutableState<Boolean>,
) {
    AppGraph.api.setPassword(
        newPassword = newPassword.value,
        currentPassword = if (hasPassword) currentPassword.value else null,
    )
    AppGraph.api.me()
    open.value = false
    done.value = true
    currentPassword.value = ""
    newPassword.value = ""
}
