/*
 * Serializable live settings; absent fields decode as disabled, with empty texts and a null url.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

@Serializable
data class Live(
    val enabled: Boolean = false,
    val title: String = "",
    val desc: String = "",
    val url: String? = null,
    val schedule: String = ""
)
