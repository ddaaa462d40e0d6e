/*
 * Serializable amal category; its id is the value passed as `category` to the amaal list.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

@Serializable
data class AmalCategory(
    val id: String,
    val title: String = "",
)
