/*
 * AccountScreen watches the signed-in user from AppGraph.tokens and redraws whenever it changes,
 * showing LoginForm with a ThemeCard nested inside when there is no user, and Profile otherwise.
 * ThemeCard reads the theme setting from AppGraph.settings and passes it, with a coroutine scope,
 * to ThemeCardChoices inside a segmented button row.
 */
package ir.alrenix.ilia.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.ui.common.IliaCard
import ir.alrenix.ilia.ui.common.IliaTopBar
import ir.alrenix.ilia.ui.theme.Ilia

internal val PLATFORMS: Map<String, String> = mapOf("android" to "\u0627\u0646\u062f\u0631\u0648\u06cc\u062f", "ios_pwa" to "\u0622\u06cc\u0641\u0648\u0646", "web" to "\u0648\u0628")

@Composable
fun AccountScreen(
    onPrimaryClick: () -> Unit = {},
    onSecondaryClick: () -> Unit = {},
) {
    // Collection pauses while the lifecycle is below STARTED, and each new value recomposes the
    // screen.
    val user by AppGraph.tokens.user.collectAsStateWithLifecycle()

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        IliaTopBar(title = "\u062d\u0633\u0627\u0628 \u06a9\u0627\u0631\u0628\u0631\u06cc")

        // Signed-out users get the login form, signed-in users their profile.
        val current = user
        // Kotlin will not smart-cast the delegated user property, so this local copy is what lets
        // Profile take a non-null value.
        if (current == null) {
            // ThemeCard is passed as LoginForm's trailing content lambda, so only the signed-out
            // branch includes it here.
            LoginForm {
                ThemeCard()
            }
        } else {
            // Both callbacks default to no-ops when the caller leaves them out.
            Profile(current, onPrimaryClick, onSecondaryClick)
        }
    }
}

@Composable
fun ThemeCard() {
    // This scope is tied to ThemeCard's composition, so anything launched in it is cancelled once
    // the card leaves the screen.
    val scope = rememberCoroutineScope()
    // The State is kept undelegated so the object itself can be handed to ThemeCardChoices and
    // read there.
    val theme = AppGraph.settings.theme.collectAsStateWithLifecycle()
    IliaCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "\u062d\u0627\u0644\u062a \u0646\u0645\u0627\u06cc\u0634",
                style = MaterialTheme.typography.titleSmall,
                color = Ilia.colors.gold,
            )
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                ThemeCardChoices(scope, theme)
            }
        }
    }
}
