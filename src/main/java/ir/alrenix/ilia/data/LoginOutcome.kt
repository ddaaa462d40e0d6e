/*
 * A login ends either in a LoginResult or in a device-limit case that lists devices with a pending
 * token and message.
 */
package ir.alrenix.ilia.data

sealed interface LoginOutcome {
    data class Success(val result: LoginResult) : LoginOutcome
    data class DeviceLimit(
        val devices: List<Device>,
        val pendingToken: String,
        val message: String,
    ) : LoginOutcome
}
