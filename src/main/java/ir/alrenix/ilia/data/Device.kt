/*
 * Serializable device record in which only id is required; any other field missing from input
 * decodes to its default.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

@Serializable
data class Device(
    val id: Long,
    val platform: String = "",
    val name: String? = null,
    val appVersion: String? = null,
    val lastSeenAt: String? = null,
    val createdAt: String? = null,
    val current: Boolean = false,
)
