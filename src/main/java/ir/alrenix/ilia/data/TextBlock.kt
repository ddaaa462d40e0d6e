/*
 * Serializable block of formatted text (a body, answer or description) as the API sends it:
 * the HTML and its plain text, both empty when absent.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

@Serializable
data class TextBlock(
    val html: String = "",
    val text: String = "",
)
