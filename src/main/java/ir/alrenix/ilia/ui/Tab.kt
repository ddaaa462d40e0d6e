/*
 * One bottom-bar tab. Its key is compared against the current-tab state, and a non-null web value
 * makes it a web tab.
 */
package ir.alrenix.ilia.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class Tab(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val selectedIcon: ImageVector,
    /** URL shown in a web tab; null for tabs with native content. */
    val web: String?,
)
