/*
 * Contact verification for the signed-in user: a one-time code is sent to a new phone number or
 * e-mail, and the typed code confirms it. Both calls go through the shared ApiClient, and the
 * verified user replaces the stored one there.
 */
package ir.alrenix.ilia.ui.account

import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.data.User

/** Thin layer over [ir.alrenix.ilia.data.ApiClient] for the profile's contact rows. */
object AuthRepository {
    /** Sends a code to [target] over [channel] ("sms" or "email"). */
    suspend fun requestOtp(channel: String, target: String) = AppGraph.api.requestContactCode(channel, target)

    /** Confirms [target] with [code]; an address with "@" is an e-mail, anything else a mobile. */
    suspend fun verifyOtp(target: String, code: String): User =
        AppGraph.api.verifyContact(if ('@' in target) "email" else "sms", target, code)
}
