/*
 * A login ends either in a LoginResult or in a device-limit case that lists devices with a pending
 * token and message.
 */
package ir.alrenix.ilia.data

/** Result of [ApiClient.verifyCode] / [ApiClient.passwordLogin] / [ApiClient.completeLogin]. */
sealed interface LoginOutcome {
    /**
     * Carries the decoded login result whose tokens login has already saved.
     */
    data class Success(val result: LoginResult) : LoginOutcome
    /** The account has reached its device limit; let the user free one, then call completeLogin. */
    data class DeviceLimit(
        val devices: List<Device>,
        val pendingToken: String,
        val message: String,
    ) : LoginOutcome
}
