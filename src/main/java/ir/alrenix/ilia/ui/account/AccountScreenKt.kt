/*
 * Supports a login form with small accessors that read or write Compose state holders, plus
 * coroutine helpers. loginFormCallback builds a submit block from two text states and an int state
 * and hands it to loginFormRun. That call marks the form busy and clears the error before
 * launching, then puts any ApiException message into the error state. loginFormHandle then either
 * stores a device-limit outcome or may update the app theme setting.
 */
package ir.alrenix.ilia.ui.account

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.data.ApiException
import ir.alrenix.ilia.data.LoginOutcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun loginFormLambda11(state: MutableState<String>): String {
    return state.value
}

private fun loginFormLambda15(state: MutableState<String>): String {
    return state.value
}

private fun loginFormLambda19(state: MutableState<String>): String {
    return state.value
}

private fun loginFormLambda23(state: MutableState<String>): String {
    return state.value
}

private fun loginFormLambda27(state: MutableState<String>): String {
    return state.value
}

private fun loginFormLambda30(state: MutableState<String?>): String? {
    return state.value
}

private fun loginFormLambda33(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun loginFormLambda34(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * Reads intValue, so the counter is not boxed as it would be with a plain MutableState<Int>.
 */
private fun loginFormLambda36(state: MutableIntState): Int {
    return state.intValue
}

private fun loginFormLambda39(state: MutableState<LoginOutcome.DeviceLimit?>): LoginOutcome.DeviceLimit? {
    return state.value
}

// Marks the form busy and clears the error, then runs the block; an API error is shown in the form.
private fun loginFormRun(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    block: suspend () -> Unit
) {
    // Busy and error are set synchronously before launch, so the form shows the pending state
    // before the coroutine runs.
    loginFormLambda34(busy, true)
    loginFormLambda31(error, null)
    scope.launch {
        try {
            block()
        } catch (e: ApiException) {
            loginFormLambda31(error, e.message)
        }
        // Reached after the block completes or throws ApiException; other exceptions propagate
        // past it.
        loginFormLambda34(busy, false)
    }
}

// A device limit is stored for the form; a success applies the user's theme unless it follows the system.
private fun loginFormHandle(state: MutableState<LoginOutcome.DeviceLimit?>, outcome: LoginOutcome) {
    if (outcome is LoginOutcome.DeviceLimit) {
        loginFormLambda40(state, outcome)
    } else {
        // For example, a theme of "dark" is written to settings, while "system" or null leaves the
        // setting unchanged.
        val theme = (outcome as LoginOutcome.Success).result.user.theme?.takeIf { it != "system" }
        if (theme != null) AppGraph.settings.theme = theme
    }
}

private fun loginFormCallback(
    state: MutableState<String>,
    state1: MutableState<String>,
    state2: MutableIntState,
    scope: CoroutineScope,
    state3: MutableState<Boolean>,
    state4: MutableState<String?>
) {
    // state3 is passed as the busy flag and state4 as the error message.
    loginFormRun(scope, state3, state4, loginFormSubmitBlock(state, state1, state2))
}
