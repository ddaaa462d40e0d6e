package ir.alrenix.ilia.ui.theme

import androidx.compose.runtime.Composable

/** Accessor so screens read tokens as `Ilia.colors.gold`. */
object Ilia { val colors: IliaColors @Composable get() = LocalIlia.current }
