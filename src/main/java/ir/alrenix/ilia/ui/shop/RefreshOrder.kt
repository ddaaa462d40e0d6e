/*
 * Fetches the order once by code and stores it in shared state, with checking set during the
 * request.
 */
package ir.alrenix.ilia.ui.shop

import androidx.compose.runtime.MutableState

import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.data.ApiException
import ir.alrenix.ilia.data.Order

internal suspend fun refreshOrder(
    order: Order,
    checking: MutableState<Boolean>,
    orderState: MutableState<Order?>,
    error: MutableState<String?>,
) {
    // The error of an earlier failure is cleared, as pollOrderStatus does.
    checking.value = true
    error.value = null
    try {
        orderState.value = AppGraph.api.order(order.code)
    } catch (err: ApiException) {
        error.value = err.message
    } finally {
        checking.value = false
    }
}
