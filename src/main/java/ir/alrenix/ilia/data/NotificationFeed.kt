/*
 * Serializable list of notifications plus a latestId number, defaulting to empty and zero.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

@Serializable
data class NotificationFeed(
    val items: List<AppNotification> = emptyList(),
    val latestId: Int = 0,
)
