/*
 * Keeps a saveable state holder in step with the calendar route list, so only keys still present
 * keep their saved state.
 */
package ir.alrenix.ilia.ui

import androidx.compose.runtime.saveable.SaveableStateHolder

// Drops saved state for keys no longer in calKeys, then records calKeys as kept.
internal fun removeStaleStates(kept: MutableSet<String>, calKeys: List<String>, holder: SaveableStateHolder) {
    val stale = kept - calKeys.toSet()
    for (k in stale) {
        holder.removeState(k)
        kept.remove(k)
    }
    kept.addAll(calKeys)
}
