/*
 * Describes one session record for kotlinx.serialization; every field except id has a default, so
 * input without those fields still decodes.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

/**
 * Backticks let the keyword when be used as a property name.
 */
@Serializable
data class SessionItem(
    val id: String,
    val title: String = "",
    val date: String? = null,
    val dateFa: String? = null,
    val `when`: String = "",
    val place: String = "",
    val poster: String? = null,
    val description: TextBlock = TextBlock(),
    val onlineUrl: String? = null,
    val recordVideo: String? = null,
    val recordAudio: String? = null,
)
