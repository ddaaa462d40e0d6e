/*
 * Asks the API for the order's payment URL and opens it.
 */
package ir.alrenix.ilia.ui.shop

import android.content.Context

import androidx.compose.runtime.MutableState

import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.data.ApiException
import ir.alrenix.ilia.data.Order
import ir.alrenix.ilia.ui.common.openUrl

/**
 * Only an ApiException's message goes into error. Success leaves any earlier error as it was.
 */
internal suspend fun openPaymentForOrder(context: Context, order: Order, error: MutableState<String?>) {
    try {
        openPayment(context, AppGraph.api.payUrl(order.code))
    } catch (err: ApiException) {
        error.value = err.message
    }
}

/** Opens the payment page at [url] in the browser; a blank url (none given) opens nothing. */
internal fun openPayment(context: Context, url: String) {
    if (url.isNotBlank()) openUrl(context, url)
}
