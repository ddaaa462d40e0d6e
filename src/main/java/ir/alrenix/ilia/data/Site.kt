/*
 * Serializable site profile text plus an optional photo; missing fields decode to their defaults.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

@Serializable
data class Site(
    val name: String = "",
    val tagline: String = "",
    val intro: String = "",
    val photo: String? = null,
)
