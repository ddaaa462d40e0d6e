/*
 * Places a digital or print order for a book and opens the payment page when the order awaits
 * payment, then reports the order code; API failures go into the error state, and the busy flag is
 * cleared afterwards.
 */
package ir.alrenix.ilia.ui.shop

import android.content.Context

import androidx.compose.runtime.MutableState

import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.data.ApiException
import ir.alrenix.ilia.data.Order
import ir.alrenix.ilia.data.Quote
import ir.alrenix.ilia.data.ShippingInfo

internal suspend fun placeOrder(
    quote: Quote,
    applied: String,
    route: ShopRoute.Purchase,
    context: Context,
    onOrder: (String) -> Unit,
    ship: MutableState<ShippingInfo>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // Apply the code only if it validated; otherwise order without it.
        val code = if (quote.discountError == null) applied else ""
        val isPrint = route.type == "print"
        val order: Order = if (isPrint) {
            // This runs before orderPrint, so it has already happened even if the order call
            // throws.
            AppGraph.tokens.setShipping(ship.value)
            AppGraph.api.orderPrint(route.bookId, code, ship.value.trimmed())
        } else {
            AppGraph.api.orderDigital(route.bookId, code)
        }
        // If payment is required, open the payment page.
        if (order.status == "pending_payment") {
            openPayment(context, AppGraph.api.payUrl(order.code))
        }
        onOrder(order.code)
    } catch (e: ApiException) {
        error.value = e.message
    }
    // This runs after success and after a caught ApiException alike.
    busy.value = false
}
