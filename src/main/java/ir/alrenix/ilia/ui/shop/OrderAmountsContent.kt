/*
 * Lays out an order's code, status, optional discount and total as labelled rows in a padded
 * column.
 */
package ir.alrenix.ilia.ui.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ir.alrenix.ilia.data.Order
import ir.alrenix.ilia.ui.theme.Ilia
import ir.alrenix.ilia.util.toman

@Composable
internal fun OrderAmountsContent(order: Order, failedTry: Boolean) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        AmountRow("\u0634\u0645\u0627\u0631\u0647 \u0633\u0641\u0627\u0631\u0634", order.code)
        // When failedTry is true, the status row shows a fixed failure text in place of the
        // order's statusLabel.
        AmountRow(
            "\u0648\u0636\u0639\u06cc\u062a",
            if (failedTry) "\u067e\u0631\u062f\u0627\u062e\u062a \u0646\u0627\u0645\u0648\u0641\u0642" else order.statusLabel
        )
        // The discount row appears only for a positive discount, so zero or negative values hide
        // it.
        if (order.discount > 0) {
            AmountRow("\u062a\u062e\u0641\u06cc\u0641", toman(order.discount), Ilia.colors.ok)
        }
        // A positive total is formatted with toman; zero or below shows a fixed free label
        // instead. The row is always gold and strong.
        AmountRow(
            "\u0645\u0628\u0644\u063a",
            if (order.total > 0) toman(order.total) else "\u0631\u0627\u06cc\u06af\u0627\u0646",
            Ilia.colors.gold,
            strong = true
        )
    }
}
