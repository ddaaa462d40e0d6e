/*
 * Shows the library screen and wires its two callbacks to shared navigation state. The account
 * action switches the current tab to "account", and opening a product pushes a reader route onto
 * the shop stack.
 */
package ir.alrenix.ilia.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import ir.alrenix.ilia.ui.library.MyLibraryScreen
import ir.alrenix.ilia.ui.shop.ShopRoute

/** The native library tab; opening a book pushes a reader onto [shop]. */
@Composable
internal fun LibraryScreen(current: MutableState<String>, shop: SnapshotStateList<ShopRoute>) = LibraryScreenContent(current, shop)()

internal class LibraryScreenContent(
    private val current: MutableState<String>,
    private val shop: SnapshotStateList<ShopRoute>,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        val onAccount: () -> Unit = remember(current) {
            { current.value = "account" }
        }
        // Remembered without keys, so the lambda keeps the shop list this instance held at first
        // composition.
        val onRead: (String) -> Unit = remember {
            { productId: String -> shop.add(ShopRoute.Reader(productId)) }
        }

        MyLibraryScreen(
            onLogin = onAccount,
            onRead = onRead
        )
    }
}
