/*
 * The pause-or-dispose step of a resume/pause lifecycle effect; it does nothing, so the effect
 * leaves no cleanup behind.
 */
package ir.alrenix.ilia.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class NotifyPromptPauseOrDispose(
    private val scope: LifecycleResumePauseEffectScope
) : LifecyclePauseOrDisposeEffectResult {

    override fun runPauseOrOnDisposeEffect() {
        // Nothing to undo on pause or dispose.
    }
}
