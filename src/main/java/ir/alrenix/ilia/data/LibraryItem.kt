/*
 * Serializable record pairing a book with its source, expiry, and reading progress; absent fields
 * take defaults.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

@Serializable
data class LibraryItem(
    val book: Book,
    val source: String = "purchase",
    val expiresAt: String? = null,
    val since: String? = null,
    val pageCount: Int = 0,
    val lastPage: Int? = null
)
