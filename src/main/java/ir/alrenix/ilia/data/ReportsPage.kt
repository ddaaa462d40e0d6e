/*
 * Serializable page of reports plus a string-to-string category map; both default to empty when
 * absent.
 */
package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

@Serializable
data class ReportsPage(
    val categories: Map<String, String> = emptyMap(),
    val items: List<Report> = emptyList()
)
