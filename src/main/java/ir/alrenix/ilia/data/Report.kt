/*
 * Serializable report record needing only an id; text fields default to empty, and image and video
 * default to null.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

@Serializable
data class Report(
    val id: String,
    val title: String = "",
    val category: String = "",
    val dateText: String = "",
    val description: String = "",
    val image: String? = null,
    val video: String? = null
)
