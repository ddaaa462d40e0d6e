/*
 * Holds the site name, tagline, phone numbers and social account strings as one serializable
 * value.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

/**
 * Every field defaults to an empty string, so decoding input that omits a key still succeeds.
 */
@Serializable
data class PublicSettings(
    val siteName: String = "",
    val tagline: String = "",
    val phone: String = "",
    val sessionsPhone: String = "",
    val instagram: String = "",
    val telegram: String = "",
    val eitaa: String = "",
    val rubika: String = "",
)
