/*
 * Serializable bio page holding an optional photo and a text body.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

@Serializable
data class BioPage(
    val photo: String? = null,
    val body: TextBlock = TextBlock(),
)
