package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

/** A reference to a question by its [id]. */
@Serializable
data class QuestionRef(
    val id: String,
    val question: String = "",
)
