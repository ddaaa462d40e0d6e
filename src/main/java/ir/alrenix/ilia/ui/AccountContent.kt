/*
 * Shows the account screen, whose orders and questions actions push the matching route onto the
 * shared shop stack. Each callback is remembered once, so the screen receives the same lambda
 * across recompositions.
 */
package ir.alrenix.ilia.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import ir.alrenix.ilia.ui.account.AccountScreen
import ir.alrenix.ilia.ui.shop.ShopRoute

/** The native account tab; its orders and questions actions push onto [shop]. */
@Composable
internal fun AccountScreen(shop: SnapshotStateList<ShopRoute>) = AccountContent(shop)()

internal class AccountContent(
    private val shop: SnapshotStateList<ShopRoute>,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {

        val onOrders: () -> Unit = remember { { shop.add(ShopRoute.Orders) } }
        val onQuestions: () -> Unit = remember { { shop.add(ShopRoute.Questions) } }
        AccountScreen(onPrimaryClick = onOrders, onSecondaryClick = onQuestions)
    }
}
