/*
 * Serializable line of a prayer text: the Arabic and its translation, empty when absent.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

@Serializable
data class AmalRow(
    val arabic: String = "",
    val translation: String = "",
)
