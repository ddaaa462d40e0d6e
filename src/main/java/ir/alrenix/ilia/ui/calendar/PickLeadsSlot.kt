/*
 * Renders one Pick chip per entry in PersonalItem.LEADS inside a flow row, binding selection to
 * the shared lead state and clearing the shared error whenever a chip is picked.
 */
package ir.alrenix.ilia.ui.calendar

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ir.alrenix.ilia.calendar.PersonalItem

internal class PickLeadsSlot(
    private val lead: MutableIntState,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        PersonalItem.LEADS.forEach { (days, label) ->
            val on = lead.intValue == days
            Pick(
                label,
                on,
                {
                    lead.intValue = days
                    error.value = null
                },
            )
        }
    }
}
