/*
 * Serializable bundle of a Book, format type, Quote and two flags; only book has no default.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

@Serializable
data class QuoteResult(
    val book: Book,
    val type: String = "print",
    val quote: Quote = Quote(),
    val owned: Boolean = false,
    val paymentReady: Boolean = false,
)
