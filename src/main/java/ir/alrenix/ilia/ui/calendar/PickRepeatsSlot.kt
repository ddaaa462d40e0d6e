/*
 * Renders one Pick chip per PersonalItem.REPEATS entry, selecting by string key against the shared
 * repeat state; picking a chip stores its key and clears the shared error.
 */
package ir.alrenix.ilia.ui.calendar

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ir.alrenix.ilia.calendar.PersonalItem

internal class PickRepeatsSlot(
    private val repeat: MutableState<String>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        PersonalItem.REPEATS.forEach { (key, label) ->
            val on = repeat.value == key
            Pick(
                label,
                on,
                {
                    repeat.value = key
                    error.value = null
                },
            )
        }
    }
}
