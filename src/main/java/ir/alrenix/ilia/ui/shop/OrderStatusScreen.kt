/*
 * The order pages of the shop: one order's status, re-checked on every resume (as when coming
 * back from the payment page) with a pay button while it awaits payment, and the buyer's orders
 * list. Also the shop pages' title bar with a back button and the labelled amount row.
 */
package ir.alrenix.ilia.ui.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.data.Order
import ir.alrenix.ilia.ui.common.EmptyState
import ir.alrenix.ilia.ui.common.ErrorState
import ir.alrenix.ilia.ui.common.GoldButton
import ir.alrenix.ilia.ui.common.IliaCard
import ir.alrenix.ilia.ui.common.Loadable
import ir.alrenix.ilia.ui.common.OutlineButton
import ir.alrenix.ilia.ui.common.rememberLoad
import ir.alrenix.ilia.ui.theme.Ilia
import ir.alrenix.ilia.util.fa
import ir.alrenix.ilia.util.toman
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The status of order [code]; [freshFromCheckout] is true right after checkout. A paid digital
 * order opens through [onOpenReader] or [onOpenLibrary].
 */
@Composable
fun OrderStatusScreen(
    code: String,
    freshFromCheckout: Boolean,
    close: () -> Unit,
    onOpenLibrary: () -> Unit,
    onOpenReader: (String) -> Unit,
) {
    // The context is read here during composition because the pay button's click runs later,
    // outside composition, where LocalContext cannot be read.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // All three holders are keyed on code, so opening another order starts with no stale order,
    // error or progress bar.
    val checking = remember(code) { mutableStateOf(false) }
    val order = remember(code) { mutableStateOf<Order?>(null) }
    val error = remember(code) { mutableStateOf<String?>(null) }
    // The screen's scope and the same three holders go to ShopLifecycleResume, so whatever runs on
    // resume writes into the state this page reads below.
    LifecycleResumeEffect(code, effects = ShopLifecycleResume(scope, code, checking, order, error))
    Column(Modifier.fillMaxSize()) {
        ShopBar("وضعیت سفارش", close)
        // The order and the error are each read once, so the branch choice and the content below
        // work from one snapshot of both.
        val o = order.value
        val err = error.value
        when {
            // An error takes the whole page only while no order has loaded yet. Retry launches
            // pollOrderStatus straight in the screen's scope, so this job is not one the lifecycle
            // effect hands to its pause result.
            o == null && err != null -> ErrorState(err) { scope.launch { pollOrderStatus(code, checking, error, order) } }
            // There is neither an order nor an error, so the first load is still pending.
            o == null -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = Ilia.colors.gold) }
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The status is compared as a literal string. Any other value, including an
                // unknown one, hides the pay button and the checkout hint.
                val pending = o.status == "pending_payment"
                if (o.title.isNotBlank()) Text(o.title, style = MaterialTheme.typography.titleMedium)
                // The failed flag is true only while the order still awaits payment and its
                // payment field reads "failed". A failed payment on an order that is no longer
                // pending is not flagged.
                IliaCard(Modifier.fillMaxWidth()) { OrderAmountsContent(o, pending && o.payment == "failed") }
                if (freshFromCheckout && pending) {
                    // The hint appears only on the path from checkout and while payment is
                    // pending. The same order opened from the orders list never shows it.
                    Text("پس از پرداخت به برنامه برگردید؛ وضعیت سفارش این‌جا به‌روز می‌شود.", color = Ilia.colors.muted)
                }
                // The checking flag drives only this bar, so the order stays on screen while it is
                // re-checked.
                if (checking.value) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Ilia.colors.gold)
                // Once an order is shown, an error appears under it instead of replacing the page,
                // so a failed re-check keeps the last known order visible.
                err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (pending) {
                    // The lambda captures the order from this composition. When a re-check
                    // replaces the order, recomposition rebuilds the lambda with the new one.
                    GoldButton("پرداخت", { scope.launch { openPaymentForOrder(context, o, error) } }, Modifier.fillMaxWidth())
                }
                // The re-check button is shown for every status, so a paid or closed order can
                // also be fetched again by hand.
                OutlineButton("بررسی دوباره وضعیت", { scope.launch { refreshOrder(o, checking, order, error) } },
                    Modifier.fillMaxWidth())
                // Reading needs the order to be paid, digital and carrying a book id. Inside the
                // block, bookId is treated as non-null, which lets onOpenReader take it as a
                // String.
                if (o.isPaid && o.type == "digital" && o.bookId != null) {
                    GoldButton("مطالعه کتاب", { onOpenReader(o.bookId) }, Modifier.fillMaxWidth())
                    OutlineButton("کتابخانه من", onOpenLibrary, Modifier.fillMaxWidth())
                }
            }
        }
    }
}

/** The buyer's orders, newest as the API lists them; a tap opens one through [onOpenOrder]. */
@Composable
fun OrdersScreen(close: () -> Unit, onOpenOrder: (String) -> Unit) {
    Column(Modifier.fillMaxSize()) {
        ShopBar("سفارش‌های من", close)
        // With Unit as the key the list loads once per entry into composition. After a failure it
        // reloads only through the error state's retry button.
        Loadable(rememberLoad(Unit) { AppGraph.api.myOrders() }) { list ->
            if (list.isEmpty()) {
                EmptyState("هنوز سفارشی ثبت نکرده‌اید.")
            } else {
                LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Items are keyed by order code, so each code must be unique in the list;
                    // LazyColumn rejects a duplicate key.
                    items(list, key = { it.code }) { o ->
                        IliaCard(Modifier.fillMaxWidth(), onClick = { onOpenOrder(o.code) }) {
                            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                // An order with a blank title shows its code instead.
                                Text(o.title.ifBlank { o.code }, style = MaterialTheme.typography.titleSmall)
                                // Any type other than "print" is labelled as a digital copy.
                                val kind = if (o.type == "print") "نسخه چاپی" else "نسخه دیجیتال"
                                // Only the first ten characters of createdAt go to fa. A null
                                // createdAt drops the whole date segment along with its separator.
                                Text("${o.code} · $kind" + (o.createdAt?.let { " · " + fa(it.take(10)) } ?: ""),
                                    color = Ilia.colors.muted, style = MaterialTheme.typography.bodySmall)
                                // A total of zero or less reads as free instead of an amount.
                                Text("${o.statusLabel} · ${if (o.total > 0) toman(o.total) else "رایگان"}",
                                    color = Ilia.colors.gold, style = MaterialTheme.typography.labelMedium)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** A shop page's title bar: a back button that calls [close], then [title]. */
@Composable
internal fun ShopBar(title: String, close: () -> Unit) {
    // The bar has a fixed 56 dp height, and maxLines = 1 on the title stops a long title from
    // making it taller.
    Row(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The arrow is auto-mirrored, so it points the right way in a right-to-left layout. Its
        // content description is the button's spoken label.
        IconButton(onClick = close) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "بازگشت", tint = Ilia.colors.text) }
        Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, maxLines = 1)
    }
    // The divider sits outside the Row, so ShopBar must be placed in a Column for the line to fall
    // under the bar.
    HorizontalDivider(color = Ilia.colors.line)
}

/** One labelled amount: [label] at the start, [value] at the end in [color], bold when [strong]. */
@Composable
internal fun AmountRow(label: String, value: String, color: Color = Ilia.colors.text, strong: Boolean = false) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Ilia.colors.muted)
        // The weighted Spacer takes all the leftover width, which pushes the value to the end
        // edge.
        Spacer(Modifier.weight(1f))
        Text(value, color = color, fontWeight = if (strong) FontWeight.Bold else null)
    }
}

/**
 * On each resume, polls order [code] (when there is one) in [scope] while its payment runs; the
 * result cancels the polling on pause or dispose.
 */
internal fun onLifecycleResume(
    scope: CoroutineScope,
    code: String?,
    checking: MutableState<Boolean>,
    order: MutableState<Order?>,
    error: MutableState<String?>,
    effectScope: LifecycleResumePauseEffectScope,
): LifecyclePauseOrDisposeEffectResult {
    // The job is launched even when the code is null; it then ends at once, so the result always
    // has a job to hold.
    val job = scope.launch { if (code != null) pollOrderStatus(code, checking, error, order) }
    return OnPauseOrDisposeResult(effectScope, job)
}
