/*
 * Serializable contact entry; decoding requires value, while verified defaults to false.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

@Serializable
data class Contact(
    val value: String,
    val verified: Boolean = false,
)
