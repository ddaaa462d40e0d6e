/*
 * Serializable playback record for an item, with position defaulting to zero seconds and duration
 * left null unless given.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

@Serializable
data class Playback(
    val itemType: String,
    val itemId: String,
    val media: String,
    val positionSec: Long = 0L,
    val durationSec: Long? = null,
)
