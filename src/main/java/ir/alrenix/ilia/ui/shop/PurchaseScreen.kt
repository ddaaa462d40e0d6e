/*
 * The purchase page of one book: it asks the API for a quote (re-quoted when a discount code is
 * applied), shows the amounts, takes the shipping fields for a print order and places the order
 * through placeOrder, which opens the payment page. A book already owned offers the reader and
 * the library instead.
 */
package ir.alrenix.ilia.ui.shop

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.data.Quote
import ir.alrenix.ilia.data.ShippingInfo
import ir.alrenix.ilia.ui.common.GoldButton
import ir.alrenix.ilia.ui.common.IliaCard
import ir.alrenix.ilia.ui.common.Loadable
import ir.alrenix.ilia.ui.common.OutlineButton
import ir.alrenix.ilia.ui.common.iliaFieldColors
import ir.alrenix.ilia.ui.common.rememberLoad
import ir.alrenix.ilia.ui.theme.Ilia
import ir.alrenix.ilia.util.enDigits
import ir.alrenix.ilia.util.toman
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Buys [purchase]'s book as a print or digital copy; [onOrderCreated] gets the new order's code,
 * and an owned book opens through [onOpenReader] or [onOpenLibrary].
 */
@Composable
fun PurchaseScreen(
    purchase: ShopRoute.Purchase,
    close: () -> Unit,
    onOrderCreated: (String) -> Unit,
    onOpenLibrary: () -> Unit,
    onOpenReader: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val print = purchase.type == "print"
    var codeText by rememberSaveable { mutableStateOf("") }
    // The discount code the shown quote was made with; changing it asks for a new quote.
    var applied by rememberSaveable { mutableStateOf("") }
    // Prefilled with the shipping details of the last print order.
    val ship = remember { mutableStateOf(AppGraph.tokens.shipping) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        ShopBar(if (print) "سفارش نسخه چاپی" else "خرید نسخه دیجیتال", close)
        Loadable(rememberLoad(applied) { AppGraph.api.quote(purchase.type, purchase.bookId, applied) }) { res ->
            val q = res.quote
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(res.book.title, style = MaterialTheme.typography.titleMedium)
                if (res.owned) {
                    Text("این کتاب در کتابخانه شما هست.", color = Ilia.colors.ok)
                    GoldButton("مطالعه کتاب", { onOpenReader(res.book.id) }, Modifier.fillMaxWidth())
                    OutlineButton("کتابخانه من", onOpenLibrary, Modifier.fillMaxWidth())
                } else {
                    IliaCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            AmountRow("قیمت", toman(q.subtotal))
                            if (print) AmountRow("هزینه ارسال", toman(q.shipping))
                            if (q.discount > 0) AmountRow("تخفیف", toman(q.discount), Ilia.colors.ok)
                            AmountRow("مبلغ قابل پرداخت", if (q.total > 0) toman(q.total) else "رایگان",
                                Ilia.colors.gold, strong = true)
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(codeText, { codeText = it }, Modifier.weight(1f).padding(end = 8.dp),
                            label = { Text("کد تخفیف") }, singleLine = true, colors = iliaFieldColors())
                        OutlineButton("اعمال", { applied = enDigits(codeText.trim()) })
                    }
                    q.discountError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    if (print) ShippingFields(ship)
                    (q.error ?: error.value)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    GoldButton(
                        if (busy.value) "در حال ثبت…" else "ثبت سفارش و پرداخت",
                        ShopPurchaseAction(purchase, scope, busy, error, ship, q, applied, context, onOrderCreated),
                        Modifier.fillMaxWidth(), enabled = !busy.value && q.error == null,
                    )
                }
            }
        }
    }
}

/** The print order's recipient fields, written straight into [ship]. */
@Composable
private fun ShippingFields(ship: MutableState<ShippingInfo>) {
    val s = ship.value
    listOf<Triple<String, String, (String) -> ShippingInfo>>(
        Triple("نام", s.firstName) { s.copy(firstName = it) },
        Triple("نام خانوادگی", s.lastName) { s.copy(lastName = it) },
        Triple("تلفن همراه", s.mobile) { s.copy(mobile = it) },
        Triple("تلفن ثابت", s.landline) { s.copy(landline = it) },
        Triple("کد پستی", s.postalCode) { s.copy(postalCode = it) },
        Triple("نشانی کامل", s.address) { s.copy(address = it) },
    ).forEach { (label, value, set) ->
        OutlinedTextField(value, { ship.value = set(it) }, Modifier.fillMaxWidth(), label = { Text(label) },
            singleLine = label != "نشانی کامل", colors = iliaFieldColors())
    }
}

/** The shipping details with spaces trimmed and the numbers in Latin digits, as the API takes them. */
internal fun ShippingInfo.trimmed() = ShippingInfo(
    firstName.trim(), lastName.trim(), enDigits(mobile.trim()), enDigits(landline.trim()),
    enDigits(postalCode.trim()), address.trim(),
)

/**
 * The purchase button: places the order for [quote] with the discount [code] unless one is
 * already being placed; [checking] stays set until placeOrder finishes.
 */
internal fun onPurchaseClick(
    purchase: ShopRoute.Purchase,
    scope: CoroutineScope,
    checking: MutableState<Boolean>,
    error: MutableState<String?>,
    ship: MutableState<ShippingInfo>,
    quote: Quote?,
    code: String?,
    context: Context,
    onDone: (String) -> Unit,
) {
    if (quote == null || checking.value) return
    checking.value = true
    error.value = null
    scope.launch { placeOrder(quote, code.orEmpty(), purchase, context, onDone, ship, error, checking) }
}
