/*
 * Serializable print details with a single nullable priceToman field that defaults to null.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

@Serializable
data class PrintInfo(
    val priceToman: Long? = null,
)
