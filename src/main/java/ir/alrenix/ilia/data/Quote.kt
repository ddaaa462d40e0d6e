/*
 * Serializable price breakdown in Long amounts with optional error texts; every field has a
 * default.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

@Serializable
data class Quote(
    val subtotal: Long = 0,
    val shipping: Long = 0,
    val discount: Long = 0,
    val total: Long = 0,
    val discountError: String? = null,
    val error: String? = null,
)
