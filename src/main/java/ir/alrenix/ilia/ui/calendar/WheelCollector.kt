/*
 * Adapts a flow of absolute wheel indexes into onChange calls, one per emitted value.
 */
package ir.alrenix.ilia.ui.calendar

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps an absolute wheel item index to its logical value (mod [count]) and reports it to [onChange].
 */
internal class WheelCollector(
    private val onChange: (Int) -> Unit,
    private val count: Int,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With count 12, index 25 reports 1; count must be nonzero, and a negative index gives a
        // negative result.
        onChange(value % count)
    }
}
