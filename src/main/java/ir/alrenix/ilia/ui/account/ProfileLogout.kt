/*
 * Logs out through the shared API client; any exception reaches the caller.
 */
package ir.alrenix.ilia.ui.account

import ir.alrenix.ilia.AppGraph

suspend fun profileLogout() {
    AppGraph.api.logout()
}
