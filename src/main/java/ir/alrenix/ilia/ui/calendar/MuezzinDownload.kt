/*
 * Downloads a muezzin voice through Voices, streaming progress into a shared float state, then
 * reports the outcome.
 */
package ir.alrenix.ilia.ui.calendar

import android.content.Context

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import ir.alrenix.ilia.calendar.Muezzin
import ir.alrenix.ilia.calendar.Voices

internal suspend fun downloadMuezzin(
    context: Context, m: Muezzin, onPick: (Muezzin) -> Unit, progress: MutableFloatState,
    loading: MutableState<String?>, failed: MutableState<String?>,
) {
    val ok = Voices.download(context, m) { p -> progress.floatValue = p }
    // Loading is cleared on both outcomes; success passes the muezzin to onPick, and failure
    // records its id in failed.
    loading.value = null
    if (ok) onPick(m) else failed.value = m.id
}
