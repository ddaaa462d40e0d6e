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
    private val backgroundBrush: Brush,
    private val paths: List<Triple<Offset, Float, Float>>,
    private val headPath: Path,
    private val firstBrush: Brush,
    private val secondBrush: Brush,
    private val firstPath: Path,
    private val top: Float,
    private val bottom: Float,
    private val color: Color,
    private val thirdBrush: Brush,
    private val pathA: Path,
    private val pathB: Path,
    private val pathC: Path,
    private val pathD: Path,
) : Function1<DrawScope, Unit> {
    /**
     * Arguments are positional, so this order must match drawAzanScreen's parameter list; the
     * DrawScope is appended after all captured values.
     */
    override operator fun invoke(drawScope: DrawScope) = drawAzanScreen(
        backgroundBrush,
        paths,
        headPath,
        firstBrush,
        secondBrush,
        firstPath,
        top,
        bottom,
        color,
        thirdBrush,
        pathA,
        pathB,
        pathC,
        pathD,
        drawScope
    )
}
