/*
 * The app theme: dark and light IliaColors palettes handed down through LocalIlia, a Material
 * color scheme built from the same tokens, and Vazirmatn as the text font for every style.
 */
package ir.alrenix.ilia.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import ir.alrenix.ilia.R

private val Dark = IliaColors(
    bg = Color(0xFF0B0B0C), card = Color(0xFF17150F), card2 = Color(0xFF211E16),
    line = Color(0xFF2E2A20), gold = Color(0xFFD9B66C), gold2 = Color(0xFFF0DCA6),
    text = Color(0xFFF7F1E4), muted = Color(0xFFB5AC98), faint = Color(0xFF7D7566),
    onGold = Color(0xFF15110A), live = Color(0xFFE5534B), ok = Color(0xFF6DBE8A), isDark = true,
)

private val Light = IliaColors(
    bg = Color(0xFFFAF6EE), card = Color(0xFFFFFFFF), card2 = Color(0xFFF3ECDD),
    line = Color(0xFFE4DACA), gold = Color(0xFF9C7A32), gold2 = Color(0xFFB8924A),
    text = Color(0xFF1E1A12), muted = Color(0xFF5F574A), faint = Color(0xFF958B7A),
    onGold = Color(0xFFFFFFFF), live = Color(0xFFC6362E), ok = Color(0xFF2E8B57), isDark = false,
)

/** A warm accent for alert-like icons, one shade per palette. */
val IliaColors.coral: Color get() = if (isDark) Color(0xFFE8836B) else Color(0xFFC4573F)

/** Text styles beyond the Material scale; read them through [Ilia.type]. */
object IliaType {
    /** Small secondary lines under a title. */
    val meta: TextStyle @Composable get() = MaterialTheme.typography.bodySmall
}

/** Accessor so screens read styles as `Ilia.type.meta`. */
val Ilia.type: IliaType get() = IliaType

/** The current palette; read it through [Ilia.colors]. */
val LocalIlia = staticCompositionLocalOf { Dark }

private val Vazir = FontFamily(
    Font(R.font.vazirmatn_regular, FontWeight.Normal),
    Font(R.font.vazirmatn_medium, FontWeight.Medium),
    Font(R.font.vazirmatn_bold, FontWeight.Bold),
)

private fun TextStyle.withVazir() = copy(fontFamily = Vazir)

private val Type = Typography().run {
    Typography(
        displayLarge = displayLarge.withVazir(), displayMedium = displayMedium.withVazir(), displaySmall = displaySmall.withVazir(),
        headlineLarge = headlineLarge.withVazir(), headlineMedium = headlineMedium.withVazir(), headlineSmall = headlineSmall.withVazir(),
        titleLarge = titleLarge.withVazir(), titleMedium = titleMedium.withVazir(), titleSmall = titleSmall.withVazir(),
        bodyLarge = bodyLarge.withVazir(), bodyMedium = bodyMedium.withVazir(), bodySmall = bodySmall.withVazir(),
        labelLarge = labelLarge.withVazir(), labelMedium = labelMedium.withVazir(), labelSmall = labelSmall.withVazir(),
    )
}

/**
 * Wraps [content] in the app theme. [themeMode] "dark" or "light" picks that palette; any other
 * value follows the device's night mode.
 */
@Composable
fun IliaTheme(themeMode: String, content: @Composable () -> Unit) {
    val c = when (themeMode) {
        "dark" -> Dark
        "light" -> Light
        else -> if (isSystemInDarkTheme()) Dark else Light
    }
    val scheme = (if (c.isDark) darkColorScheme() else lightColorScheme()).copy(
        primary = c.gold, onPrimary = c.onGold, secondary = c.gold2, onSecondary = c.onGold,
        background = c.bg, onBackground = c.text, surface = c.bg, onSurface = c.text,
        surfaceVariant = c.card2, onSurfaceVariant = c.muted, surfaceContainer = c.card,
        outline = c.line, outlineVariant = c.line,
    )
    CompositionLocalProvider(LocalIlia provides c) {
        MaterialTheme(colorScheme = scheme, typography = Type, content = content)
    }
}
