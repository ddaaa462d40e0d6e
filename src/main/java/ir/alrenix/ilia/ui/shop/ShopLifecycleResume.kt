/*
 * Adapts onLifecycleResume into the function type a resume/pause lifecycle effect expects, holding
 * the coroutine scope, order code and the shared checking, order and error state.
 */
package ir.alrenix.ilia.ui.shop

import androidx.compose.runtime.MutableState
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

import ir.alrenix.ilia.data.Order

import kotlinx.coroutines.CoroutineScope

internal class ShopLifecycleResume(
    private val scope: CoroutineScope,
    private val code: String?,
    private val checking: MutableState<Boolean>,
    private val order: MutableState<Order?>,
    private val error: MutableState<String?>,
) : (LifecycleResumePauseEffectScope) -> LifecyclePauseOrDisposeEffectResult {
    /**
     * The effect scope comes from the lifecycle effect on each resume, and the pause or dispose
     * result is whatever onLifecycleResume returns.
     */
    override fun invoke(effectScope: LifecycleResumePauseEffectScope) =
        onLifecycleResume(scope, code, checking, order, error, effectScope)
}
