/*
 * Defines one serializable record whose id is required; every other field has a default, so
 * decoding still succeeds when those keys are absent.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin generates this serializer, so each nested field type must be
 * serializable too.
 */
@Serializable
data class Amal(
    val id: String,
    val title: String = "",
    val category: String = "",
    val summary: String = "",
    val hijriMonth: Int = 0,
    val hijriDay: Int = 0,
    val duration: Int? = null,
    val audio: String? = null,
    val rows: List<AmalRow> = emptyList(),
    val sync: List<Double> = emptyList(),
    val weights: List<Int> = emptyList(),
    val source: String = "",
    val body: TextBlock? = null,
    val template: AmalTemplate? = null,
)
