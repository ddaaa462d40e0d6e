/*
 * Draws the screen for one shop route inside a readable-width wrapper, choosing the screen by
 * route type. Callbacks edit the shared shop stack: most push a route, and some replace the top
 * entry. The caller supplies close, and opening the library goes through openLibrary with the
 * current tab state.
 */
package ir.alrenix.ilia.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import ir.alrenix.ilia.ui.account.QuestionsScreen
import ir.alrenix.ilia.ui.common.ReadableWidth
import ir.alrenix.ilia.ui.shop.OrderStatusScreen
import ir.alrenix.ilia.ui.shop.OrdersScreen
import ir.alrenix.ilia.ui.shop.PurchaseScreen
import ir.alrenix.ilia.ui.shop.ShopRoute

/** The screen of one shop [route]; [close] pops it off [shop]. */
@Composable
internal fun ShopRouteScreen(route: ShopRoute, close: () -> Unit, current: MutableState<String>, shop: SnapshotStateList<ShopRoute>) =
    ShopRouteContent(route, close, current, shop)()

internal class ShopRouteContent(
    private val route: ShopRoute,
    private val close: () -> Unit,
    private val current: MutableState<String>,
    private val shop: SnapshotStateList<ShopRoute>,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        ReadableWidth {
            when (val r = route) {
                is ShopRoute.Purchase -> {
                    // The purchase screen is replaced by the new order's status.
                    val onOrderCreated: (String) -> Unit = remember {
                        { code: String ->
                            shop.removeAt(shop.lastIndex)
                            // fresh = true marks the order as just created, and it reaches the
                            // status screen as freshFromCheckout. Orders opened from the list omit
                            // it.
                            shop.add(ShopRoute.OrderStatus(code = code, fresh = true))
                        }
                    }
                    PurchaseScreen(
                        purchase = r,
                        close = close,
                        onOrderCreated = onOrderCreated,
                        onOpenLibrary = remember(current) { { openLibrary(shop, current) } },
                        onOpenReader = remember { { productId: String -> shop.add(ShopRoute.Reader(productId)) } }
                    )
                }
                is ShopRoute.OrderStatus -> OrderStatusScreen(
                    code = r.code,
                    freshFromCheckout = r.fresh,
                    close = close,
                    onOpenLibrary = remember(current) { { openLibrary(shop, current) } },
                    onOpenReader = remember {
                        { productId: String ->
                            shop.removeAt(shop.lastIndex)
                            // Pops the status entry before pushing the reader, so the stack size
                            // is unchanged: [Orders, OrderStatus] becomes [Orders, Reader].
                            // removeAt(lastIndex) throws on an empty stack.
                            shop.add(ShopRoute.Reader(productId))
                        }
                    }
                )
                // Opening an order here pushes without removing anything, so [Orders] becomes
                // [Orders, OrderStatus].
                ShopRoute.Orders -> OrdersScreen(
                    close = close,
                    onOpenOrder = remember { { code: String -> shop.add(ShopRoute.OrderStatus(code)) } }
                )
                ShopRoute.Questions -> QuestionsScreen(close = close)
                is ShopRoute.Reader -> { /* nothing is drawn here for a reader route */
                }
            }
        }
    }
}
