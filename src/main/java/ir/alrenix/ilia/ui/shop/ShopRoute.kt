/*
 * Turns an incoming deep-link URI into a typed shop destination. The companion's from checks
 * scheme and host pairs in order and validates query values with regexes before building a route.
 */
package ir.alrenix.ilia.ui.shop

import android.net.Uri

/**
 * Shop-side navigation routes.
 *
 *  - [Questions] — `ilia-app://qa`.
 *  - [Purchase] — `ilia-app://order/{print|digital}?book=ID`.
 *  - [OrderStatus]([code]) — `ilia://payment?order=CODE` → the status tracker. Codes are shape-validated
 *    (`[A-Za-z0-9]{4,20}`) and upper-cased; a missing or invalid order lands on [Orders].
 */
sealed interface ShopRoute {
    data class Reader(val bookId: String) : ShopRoute

    data object Questions : ShopRoute

    data class Purchase(val type: String, val bookId: String) : ShopRoute

    /** The buyer's orders list (no code needed). */
    data object Orders : ShopRoute

    /** `ilia://payment?order=CODE`. [fresh] is true when parsed from the deep link. */
    data class OrderStatus(val code: String, val fresh: Boolean = false) : ShopRoute

    companion object {
        /** Parse a shop deep link. Null for anything that isn't a shop route. */
        fun from(uri: Uri): ShopRoute? {
            return when {
                uri.scheme == "ilia-app" && uri.host == "qa" -> Questions
                uri.scheme == "ilia-app" && uri.host == "order" -> {
                    val type    = uri.lastPathSegment            // "print" | "digital"
                    // A missing or malformed book id, such as one containing a space or longer
                    // than 40 characters, leaves bookId null.
                    val bookId  = uri.getQueryParameter("book")?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,40}")) }
                    // Unlike the payment branch, any failed check here makes the whole link return
                    // null rather than a fallback route.
                    if (bookId != null && type != null && (type == "print" || type == "digital")) Purchase(type, bookId) else null
                }
                uri.scheme == "ilia" && uri.host == "payment" -> {
                    // The shape check runs before upper-casing: order=ab12 becomes AB12, while
                    // order=ab1 (three characters) falls back to Orders.
                    val code = uri.getQueryParameter("order")
                        ?.takeIf { it.matches(Regex("[A-Za-z0-9]{4,20}")) }
                        ?.uppercase()
                    // Bare `ilia://payment` (no/invalid order) still lands on the buyer's orders list.
                    if (code != null) OrderStatus(code, fresh = true) else Orders
                }
                else -> null
            }
        }
    }
}
