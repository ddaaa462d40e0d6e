package ir.alrenix.ilia.ui.splash

import androidx.compose.ui.graphics.Path

// One logo stroke: its path plus the slice [start..end] of the animation timeline it draws in.
private data class LogoStroke(val path: Path, val start: Float, val end: Float)
