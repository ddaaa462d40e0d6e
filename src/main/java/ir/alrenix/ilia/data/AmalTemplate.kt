/*
 * Serializable model with one optional image field, null when absent.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

@Serializable
data class AmalTemplate(
    val image: String? = null,
)
