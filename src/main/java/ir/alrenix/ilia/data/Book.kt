/*
 * Holds one book's catalogue data as a record that kotlinx.serialization can encode and decode.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding requires just id; missing fields become empty strings, null,
 * an empty list or a default PrintInfo.
 */
@Serializable
data class Book(
    val id: String,
    val title: String = "",
    val subtitle: String = "",
    val summary: String = "",
    val cover: String? = null,
    val print: PrintInfo = PrintInfo(),
    val digital: DigitalInfo? = null,
    val description: TextBlock? = null,
    val coverFull: String? = null,
    val tocImages: List<String> = emptyList()
)
