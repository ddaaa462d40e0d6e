/*
 * Completes a device-limited login: the pending token and chosen device id go to completeLogin,
 * then loginFormHandle gets the response with the state.
 */
package ir.alrenix.ilia.ui.account

import androidx.compose.runtime.MutableState
import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.data.LoginOutcome

suspend fun loginFormCompleteLogin(
    limit: LoginOutcome.DeviceLimit,
    deviceId: Long,
    state: MutableState<LoginOutcome.DeviceLimit?>,
) {
    val response = AppGraph.api.completeLogin(limit.pendingToken, deviceId)
    loginFormHandle(state, response)
}
