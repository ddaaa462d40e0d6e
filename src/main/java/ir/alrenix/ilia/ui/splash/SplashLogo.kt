/*
 * The launch splash: the gold logo is drawn stroke by stroke over the page background, each
 * stroke in its own slice of the timeline, then the caller is told to take the splash away.
 */
package ir.alrenix.ilia.ui.splash

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import ir.alrenix.ilia.ui.theme.Ilia
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.sin

// One logo stroke: its path plus the slice [start..end] of the animation timeline it draws in.
private data class LogoStroke(val path: Path, val start: Float, val end: Float)

/** A square with its corners 34 units from the centre of the 100-unit box, turned by [deg] degrees. */
private fun square(deg: Double) = Path().apply {
    for (i in 0..3) {
        val a = Math.toRadians(deg + 45.0 + 90.0 * i)
        val x = 50f + 34f * cos(a).toFloat()
        val y = 50f + 34f * sin(a).toFloat()
        if (i == 0) moveTo(x, y) else lineTo(x, y)
    }
    close()
}

// The logo in a 100-unit box: an outer ring, an eight-pointed star of two squares and an inner ring.
private val strokes = listOf(
    LogoStroke(Path().apply { addOval(Rect(Offset(50f, 50f), 46f)) }, 0f, 0.45f),
    LogoStroke(square(0.0), 0.25f, 0.7f),
    LogoStroke(square(45.0), 0.45f, 0.9f),
    LogoStroke(Path().apply { addOval(Rect(Offset(50f, 50f), 12f)) }, 0.7f, 1f),
)

/**
 * Full-screen splash that takes all touches while the logo draws itself (1.8 s), then calls
 * [onDone] after a short hold.
 */
@Composable
fun SplashLogo(onDone: () -> Unit) {
    val t = remember { Animatable(0f) }
    val done by rememberUpdatedState(onDone)
    LaunchedEffect(Unit) {
        t.animateTo(1f, tween(1800, easing = LinearEasing))
        delay(300)
        done()
    }
    val gold = Ilia.colors.gold
    val measure = remember { PathMeasure() }
    val part = remember { Path() }
    Box(
        Modifier.fillMaxSize().background(Ilia.colors.bg).pointerInput(Unit) {},
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(160.dp)) {
            scale(size.minDimension / 100f, pivot = Offset.Zero) {
                for (s in strokes) {
                    val f = ((t.value - s.start) / (s.end - s.start)).coerceIn(0f, 1f)
                    if (f == 0f) continue
                    measure.setPath(s.path, false)
                    part.reset()
                    measure.getSegment(0f, measure.length * f, part, true)
                    drawPath(part, gold, style = Stroke(2.4f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                }
            }
        }
    }
}
