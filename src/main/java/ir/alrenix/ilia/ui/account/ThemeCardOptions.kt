/*
 * Draws three segmented theme buttons and marks the one whose key equals the state. A click saves
 * the key to local settings at once. Only when a user is signed in does it also launch a server
 * profile update in the given scope.
 */
package ir.alrenix.ilia.ui.account

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.ui.theme.Ilia
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun SingleChoiceSegmentedButtonRowScope.ThemeCardOptions(
    scope: CoroutineScope,
    state: State<String>
) {
    // Each click lambda is remembered per key and scope, so recomposition reuses it instead of
    // building a new one.
    listOf("light" to "روشن", "dark" to "تاریک", "system" to "مثل گوشی").forEachIndexed { index, (k, label) ->
        val onClick = remember(k, scope) {
            {
                AppGraph.settings.setTheme(k)
                // Signed-out users keep the theme locally only.
                if (AppGraph.tokens.user.value != null) {
                    scope.launch { themeCardUpdateProfile(k) }
                }
            }
        }

        // Passing the index with a count of 3 gives the first and last buttons the row's outer
        // corners.
        SegmentedButton(
            shape = SegmentedButtonDefaults.itemShape(index, 3),
            colors = SegmentedButtonDefaults.colors(
                activeContainerColor = Ilia.colors.gold,
                activeContentColor = Ilia.colors.onGold,
            ),
            selected = state.value == k,
            onClick = onClick,
            icon = {},
            label = {
                ThemeCardLabel(label)
            },
        )
    }
}
