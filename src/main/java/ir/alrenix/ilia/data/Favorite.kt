/*
 * Serializable record pairing an item type with an item id; decoding needs both fields, since
 * neither has a default.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

@Serializable
data class Favorite(val itemType: String, val itemId: String)
