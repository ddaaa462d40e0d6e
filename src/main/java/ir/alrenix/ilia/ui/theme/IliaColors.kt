package ir.alrenix.ilia.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Theme color tokens (dark + light variants).
 */
data class IliaColors(
    val bg: Color,        // page background
    val card: Color,      // card / chip fill
    val card2: Color,     // inner card
    val line: Color,      // hairline borders
    val gold: Color,      // brand accent
    val gold2: Color,     // lighter gold (secondary accent)
    val text: Color,      // primary text
    val muted: Color,     // secondary text
    val faint: Color,     // tertiary text / meta
    val onGold: Color,    // text ON a gold fill
    val live: Color,
    val ok: Color,
    val isDark: Boolean,
)
