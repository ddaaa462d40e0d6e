/*
 * A kotlinx-serializable order record; its defaults let missing fields decode, and payment state
 * is derived from the status string.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

@Serializable
data class Order(
    val code: String,
    val type: String = "print",
    val status: String = "pending_payment",
    val statusLabel: String = "",
    val subtotal: Long = 0,
    val shipping: Long = 0,
    val discount: Long = 0,
    val total: Long = 0,
    val bookId: String? = null,
    val title: String = "",
    val createdAt: String? = null,
    val paidAt: String? = null,
    val payment: String? = null,
) {
    /**
     * True only for these four statuses, so the default pending_payment and any unrecognised
     * status read as unpaid.
     */
    val isPaid: Boolean
        get() = status in setOf("paid", "reviewing", "shipping", "completed")
}
