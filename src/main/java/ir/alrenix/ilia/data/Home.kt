/*
 * Bundles site data, an optional hadith, live data and lists of speeches, books, sessions and
 * categories into one serializable record.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to an empty value; only hadith can be
 * null.
 */
@Serializable
data class Home(
    val site: Site = Site(),
    val hadith: Hadith? = null,
    val live: Live = Live(),
    val videos: List<Speech> = emptyList(),
    val audios: List<Speech> = emptyList(),
    val books: List<Book> = emptyList(),
    val sessions: List<SessionItem> = emptyList(),
    val amalCategories: List<AmalCategory> = emptyList()
)
