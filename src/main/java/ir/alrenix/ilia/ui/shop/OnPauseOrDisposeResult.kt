/*
 * Lifecycle effect result that cancels the given job on pause or dispose.
 */
package ir.alrenix.ilia.ui.shop

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

import kotlinx.coroutines.Job

internal class OnPauseOrDisposeResult(
    val scope: LifecycleResumePauseEffectScope,
    val job: Job,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Cancelling stops the work started on resume.
     */
    override fun runPauseOrOnDisposeEffect() {
        job.cancel()
    }
}
