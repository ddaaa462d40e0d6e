/*
 * Wraps a purchase click as a no-argument function object: it holds the route, coroutine scope,
 * shared state holders, quote, code and context, and forwards each call to onPurchaseClick.
 */
package ir.alrenix.ilia.ui.shop

import android.content.Context

import androidx.compose.runtime.MutableState

import ir.alrenix.ilia.data.ShippingInfo
import ir.alrenix.ilia.data.Quote

import kotlinx.coroutines.CoroutineScope

internal class ShopPurchaseAction(
    private val purchase: ShopRoute.Purchase,
    private val scope: CoroutineScope,
    private val checking: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val ship: MutableState<ShippingInfo>,
    private val quote: Quote?,
    private val code: String?,
    private val context: Context,
    private val onDone: (String) -> Unit,
) : () -> Unit {
    /**
     * Every call passes the same held references, so any writes onPurchaseClick makes to checking,
     * error or ship land in the caller's state holders.
     */
    override fun invoke() =
        onPurchaseClick(purchase, scope, checking, error, ship, quote, code, context, onDone)
}
