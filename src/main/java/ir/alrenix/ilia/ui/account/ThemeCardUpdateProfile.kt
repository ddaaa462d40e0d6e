/*
 * Pushes a theme key to the signed-in user's server profile from a coroutine.
 */
package ir.alrenix.ilia.ui.account

import ir.alrenix.ilia.AppGraph

suspend fun themeCardUpdateProfile(theme: String) {
    // Syncing the theme to the server is best effort; failures are ignored.
    runCatching { AppGraph.api.updateProfile(theme = theme) }
}
