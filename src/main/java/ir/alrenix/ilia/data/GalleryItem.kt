/*
 * Serializable gallery entry where only id is required; title, album and image use their defaults
 * when absent from the input.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

@Serializable
data class GalleryItem(
    val id: String,
    val title: String = "",
    val album: String = "",
    val image: String? = null
)
