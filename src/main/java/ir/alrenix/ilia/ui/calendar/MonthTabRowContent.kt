/*
 * Renders one week of a calendar month as a Compose row, with each cell showing a DayCell or
 * staying blank. An instance is itself a composable lambda, so the caller builds it with the
 * week's day numbers and shared state, then invokes it during composition. The selection and sheet
 * states are held by the caller and only written here. Reading the personal items state during
 * composition makes the row recompose when those items change.
 */
package ir.alrenix.ilia.ui.calendar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.calendar.CalData
import ir.alrenix.ilia.calendar.DayInfo
import ir.alrenix.ilia.calendar.Days
import ir.alrenix.ilia.calendar.PersonalItem

// One week row of the month grid: seven equally weighted cells, left empty where the row has no day.
internal class MonthTabRowContent(
    private val row: List<Int>,
    private val data: CalData,
    private val today: Int,
    private val first: Int,
    private val selectedState: MutableIntState,
    private val sheetState: MutableIntState,
    private val personalState: State<List<PersonalItem>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Seven cells are always drawn, and getOrNull returns null past the end of the list. A
            // three-day final week therefore gets four blank but weighted boxes, which keeps its
            // columns aligned with full weeks, while any entries past the seventh are ignored.
            repeat(7) { c ->
                val d = row.getOrNull(c)
                Box(
                    modifier = Modifier.weight(1f).padding(2.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    if (d != null) {
                        val personal = personalState.value
                        // The personal list is only a key, so the lookup reruns when personal items change.
                        val hasEvent = remember(personal, d, data) {
                            // isEvent is true when the returned list is non-empty, using the
                            // month's hijri value both for the DayInfo and as the second argument.
                            AppGraph.personal.on(DayInfo(d, data.hijri), data.hijri).isNotEmpty()
                        }
                        // Remembering the lambdas keeps the same instances across recompositions
                        // while the states and day are unchanged. A tap writes the day into both
                        // states, whereas onSelect updates only the selection.
                        val onClick = remember(selectedState, d, sheetState) {
                            {
                                selectedState.intValue = d
                                sheetState.intValue = d
                            }
                        }
                        val onSelect = remember(selectedState, d) {
                            { selectedState.intValue = d }
                        }
                        // Reading intValue here makes the cell recompose on any selection change.
                        // If selectedState holds 14, only the cell with d == 14 gets isSelected
                        // true.
                        val selectedDay = selectedState.intValue
                        DayCell(
                            data = data,
                            day = d,
                            isToday = d == today,
                            isSelected = d == selectedDay,
                            isFriday = Days.weekday(d) == 5,
                            isEvent = hasEvent,
                            onClick = onClick,
                            onSelect = onSelect,
                        )
                    }
                }
            }
        }
    }
}
