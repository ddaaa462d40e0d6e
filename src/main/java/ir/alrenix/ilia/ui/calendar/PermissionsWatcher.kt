/*
 * Polls permission state in a loop, replacing the shared list with each fresh Perms.check result
 * until liveTicks turns false.
 */
package ir.alrenix.ilia.ui.calendar

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

// Re-checks the permissions once a second while live ticks are on.
internal suspend fun watchPermissions(context: Context, list: MutableState<List<Perm>>) {
    while (liveTicks) {
        // The wait comes before the check, so the first refresh lands one second after the loop
        // starts.
        delay(1000)
        list.value = Perms.check(context)
    }
}
