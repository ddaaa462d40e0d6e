/*
 * Serializable charity page settings whose fields all default to empty text or false.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

@Serializable
data class CharityPage(
    val intro: String = "",
    val nazrForm: Boolean = false,
    val onlinePayment: Boolean = false,
    val phone: String = "",
)
