/*
 * Polls Perms.check into the shared perms state every 1.5 seconds while liveTicks holds.
 */
package ir.alrenix.ilia.ui.calendar

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal class PermsPolling(private val context: Context, private val perms: MutableState<List<Perm>>) {
    suspend operator fun invoke() {
        // Re-check the permissions periodically while live ticks are on
        while (liveTicks) {
            // If liveTicks turns false during this wait, one last check still runs before the loop
            // ends.
            delay(1500)
            perms.value = Perms.check(context)
        }
    }
}
