/*
 * Describes a speech item with its media links and text, decoded by kotlinx.serialization.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; any other absent field takes its default value.
 */
@Serializable
data class Speech(
    val id: String,
    val title: String = "",
    val summary: List<String> = emptyList(),
    val thumbnail: String? = null,
    val audio: String? = null,
    val video: String? = null,
    val videoLink: String? = null,
    val videoEmbed: String? = null,
    val featured: Boolean = false,
    val created: String? = null,
    val body: TextBlock? = null,
)
