/*
 * Asks the API for the order's payment URL and opens it.
 */
package ir.alrenix.ilia.ui.shop

import android.content.Context

import androidx.compose.runtime.MutableState

import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.data.ApiException
import ir.alrenix.ilia.data.Order

/**
 * Only an ApiException's message goes into error. Success leaves any earlier error as it was.
 */
private suspend fun openPaymentForOrder(context: Context, order: Order, error: MutableState<String?>) {
    try {
        openPayment(context, AppGraph.api.payUrl(order.code))
    } catch (err: ApiException) {
        error.value = err.message
    }
}
