/*
 * Groups search hits by kind into four lists for kotlinx serialization.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

/**
 * Empty-list defaults let decoding accept input that lacks any category.
 */
@Serializable
data class SearchResult(
    val speeches: List<Speech> = emptyList(),
    val amaal: List<Amal> = emptyList(),
    val books: List<Book> = emptyList(),
    val questions: List<QuestionRef> = emptyList()
)
