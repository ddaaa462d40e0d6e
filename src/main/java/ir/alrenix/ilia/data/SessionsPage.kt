/*
 * Serializable sessions page model: live entry, phone, upcoming and archived sessions, each
 * defaulted when missing.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

@Serializable
data class SessionsPage(
    val live: Live = Live(),
    val phone: String = "",
    val upcoming: List<SessionItem> = emptyList(),
    val archive: List<SessionItem> = emptyList()
)
