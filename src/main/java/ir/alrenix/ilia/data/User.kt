/*
 * Serializable user record: an id plus optional display name, theme, password flag and contacts.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; any absent field takes its default.
 */
@Serializable
data class User(
    val id: Long,
    val displayName: String? = null,
    val theme: String = "system",
    val hasPassword: Boolean = false,
    val mobile: Contact? = null,
    val email: Contact? = null,
)
