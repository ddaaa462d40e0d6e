/*
 * Serializable price and page-count details; every field has a default, so an empty object
 * decodes.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

@Serializable
data class DigitalInfo(
    val isFree: Boolean = false,
    val priceToman: Long? = null,
    val pageCount: Int = 0,
    val samplePages: Int = 0,
)
