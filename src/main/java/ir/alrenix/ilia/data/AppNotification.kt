package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

/** One notification delivered by the server. */
@Serializable
data class AppNotification(
    val id: Int,
    val kind: String = "",
    val title: String = "",
    val body: String = "",
    val url: String = "",
)
