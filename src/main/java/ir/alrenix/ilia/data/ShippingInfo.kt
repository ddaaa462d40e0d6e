/*
 * Serializable shipping record; all six string fields default to empty, so omitted keys still
 * decode.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

@Serializable
data class ShippingInfo(
    val firstName: String = "",
    val lastName: String = "",
    val mobile: String = "",
    val landline: String = "",
    val postalCode: String = "",
    val address: String = ""
)
