package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

/** A question with its answer. */
@Serializable
data class Question(
    val id: String,
    val question: String = "",
    val topic: String = "",
    val name: String = "",
    val answer: TextBlock = TextBlock(),
)
