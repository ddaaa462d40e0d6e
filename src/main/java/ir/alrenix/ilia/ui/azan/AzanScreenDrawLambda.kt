/*
 * Wraps fourteen captured drawing values in an object that can serve as a DrawScope lambda. Each
 * call forwards them unchanged to drawAzanScreen, with the scope passed last.
 */
package ir.alrenix.ilia.ui.azan

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

internal class AzanScreenDrawLambda(
    private val sky: Brush,
    private val stars: List<Triple<Offset, Float, Float>>,
    private val tiles: Path,
    private val warmSky: Brush,
    private val sun: Brush,
    private val mosquePath: Path,
    private val mosqueBase: Float,
    private val mosqueUnit: Float,
    private val outline: Color,
    private val scrim: Brush,
    private val outside: Path,
    private val frameShape: Path,
    private val smallTiles: Path,
    private val inlay: Path,
) : Function1<DrawScope, Unit> {
    /**
     * Arguments are positional, so this order must match drawAzanScreen's parameter list; the
     * DrawScope is appended after all captured values.
     */
    override operator fun invoke(drawScope: DrawScope) = drawAzanScreen(
        sky,
        stars,
        tiles,
        warmSky,
        sun,
        mosquePath,
        mosqueBase,
        mosqueUnit,
        outline,
        scrim,
        outside,
        frameShape,
        smallTiles,
        inlay,
        drawScope
    )
}
