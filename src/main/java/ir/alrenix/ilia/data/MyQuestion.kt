/*
 * Serializable record of one asked question, with an optional answer block.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

/**
 * Every field except id has a default, so missing keys still decode.
 */
@Serializable
data class MyQuestion(
    val id: String,
    val question: String       = "",
    val topic: String          = "",
    val created: String        = "",
    val answered: Boolean      = false,
    val answer: TextBlock?     = null,
    val `public`: Boolean      = false,
)
