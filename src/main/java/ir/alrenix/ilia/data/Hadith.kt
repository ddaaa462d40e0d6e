/*
 * Serializable record of three text fields; each one uses its default when missing from the
 * decoded input.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

@Serializable
data class Hadith(
    val arabic: String = "",
    val translation: String = "",
    val source: String = ""
)
