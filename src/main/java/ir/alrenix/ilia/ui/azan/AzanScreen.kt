/*
 * Renders a full-screen call-to-prayer playback screen. The screen has two parts: a cached canvas
 * backdrop and a Compose layout of header, recited lines and footer controls. The backdrop draws a
 * key-dependent sky, a star field, a tiled star grid and a mosque silhouette. It then repaints
 * everything outside a gold arch. AzanScreen caps font scaling and chooses a two-pane or stacked
 * layout from available height and playing state. It then passes the active line index, progress
 * and callbacks down to Head, Lines and Foot. The path helpers build pixel-space Paths and are
 * called only from azanBackdrop's cache block, never per draw pass.
 */
package ir.alrenix.ilia.ui.azan

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeOff
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.alrenix.ilia.R
import ir.alrenix.ilia.calendar.AzanText
import ir.alrenix.ilia.calendar.PrayTimes
import ir.alrenix.ilia.util.fa
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin

/**
 * Used only for the recited line text in Lines.
 */
private val Amiri = FontFamily(Font(R.font.amiri_regular))
/**
 * Shared palette: the gold shades tint the frame, tiles, active rows and pills, Cream is the
 * default content colour and Ink is the dark tone for scrims and text on gold.
 */
private val Gold = Color(0xFFD9B66C)
private val Gold2 = Color(0xFFF0DCA6)
private val Cream = Color(0xFFF7F1E4)
private val Ink = Color(0xFF15110A)

/**
 * Returns four top-to-bottom gradient stops for the sky. Fajr and Dhuhr each have their own list,
 * and every other key shares the last one.
 */
private fun sky(key: PrayTimes.Key) = when (key) {
    PrayTimes.Key.Fajr -> listOf(Color(0xFF0A1226), Color(0xFF1A2A4A), Color(0xFF4A4A63), Color(0xFF9A7460))
    PrayTimes.Key.Dhuhr -> listOf(Color(0xFF0D2A33), Color(0xFF17444B), Color(0xFF3B655F), Color(0xFF93855B))
    else -> listOf(Color(0xFF0D0E20), Color(0xFF2A1B35), Color(0xFF5D3038), Color(0xFFA8623A))
}

// Eight-pointed star: 16 vertices alternating between the outer and inner radius.
private fun star8(center: Offset, radius: Float): Path {
    val path = Path()
    // Inner vertices sit at this fraction of the outer radius, which sets how deep the notches
    // between points are.
    val inner = radius * 0.7654f
    repeat(16) { index ->
        val angle = Math.PI / 8 * index - Math.PI / 2
        val current = if (index % 2 == 0) radius else inner
        val point = Offset(
            center.x + (cos(angle) * current).toFloat(),
            center.y + (current * sin(angle)).toFloat()
        )
        // The first vertex opens the subpath and the rest connect to it; close() then joins vertex
        // 15 back to vertex 0.
        if (index == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
    }
    path.close()
    return path
}

/**
 * Builds a closed pointed arch: a straight left side up to the spring line, two mirrored cubics
 * meeting at (width/2, top), then down the right side. With top 26 and spring 276, rise is 250, so
 * the first control sits at (margin, 121) and the second at (0.27 width, 111).
 */
private fun arch(size: Size, margin: Float, top: Float, spring: Float): Path {
    val rise = spring - top
    return Path().apply {
        // Starting 4px below the canvas pushes the stroke's bottom corners off-screen.
        moveTo(margin, size.height + 4f)
        lineTo(margin, spring)
        cubicTo(
            margin, spring - rise * 0.62f,
            size.width * 0.27f, top + rise * 0.34f,
            size.width / 2f, top
        )
        cubicTo(
            size.width * 0.73f, top + rise * 0.34f,
            size.width - margin, spring - rise * 0.62f,
            size.width - margin, spring
        )
        lineTo(size.width - margin, size.height + 4f)
        close()
    }
}

/**
 * Builds a silhouette scaled by the unit u around the horizontal centre. The dome body tops out at
 * base - 3u, two minarets reach base - 3.75u, and a full-width hall band is added. All parts go
 * into one Path, so one drawPath fills them all; the stroke pass outlines every subpath, including
 * where they overlap.
 */
private fun mosque(size: Size, base: Float, u: Float): Path {
    val cx = size.width / 2f
    val body = Path().apply {
        moveTo(cx - u * 1.05f, base)
        lineTo(cx - u * 1.05f, base - u * 0.55f)
        lineTo(cx - u * 0.82f, base - u * 0.55f)
        lineTo(cx - u * 0.82f, base - u * 0.95f)
        cubicTo(cx - u * 1.28f, base - u * 1.55f, cx - u * 0.62f, base - u * 2.05f, cx - u * 0.05f, base - u * 2.55f)
        lineTo(cx - u * 0.03f, base - u * 3.0f)
        lineTo(cx + u * 0.03f, base - u * 3.0f)
        lineTo(cx + u * 0.05f, base - u * 2.55f)
        cubicTo(cx + u * 0.62f, base - u * 2.05f, cx + u * 1.28f, base - u * 1.55f, cx + u * 0.82f, base - u * 0.95f)
        lineTo(cx + u * 0.82f, base - u * 0.55f)
        lineTo(cx + u * 1.05f, base - u * 0.55f)
        lineTo(cx + u * 1.05f, base)
        close()
    }
    // Seeded with the dome, then extended in place by minaret and the hall.
    val path = Path().apply { addPath(body) }
    // Local helper that appends one minaret centred at x to path. Its half-width w is 0.17u. The
    // shaft tapers from w at base to 0.8w at 2.5u and flares to a 1.7w balcony between 2.62u and
    // 2.78u. It then narrows to 0.85w before a cubic spire ends at the tip.
    fun minaret(x: Float) {
        val w = u * 0.17f
        val item = Path().apply {
            moveTo(x - w, base)
            lineTo(x - w * 0.8f, base - u * 2.5f)
            lineTo(x - w * 1.7f, base - u * 2.62f)
            lineTo(x - w * 1.7f, base - u * 2.78f)
            lineTo(x - w * 0.85f, base - u * 2.78f)
            lineTo(x - w * 0.85f, base - u * 3.1f)
            cubicTo(
                x - w * 1.2f, base - u * 3.3f,
                x - w * 0.4f, base - u * 3.45f,
                x, base - u * 3.75f
            )
            cubicTo(
                x + w * 0.4f, base - u * 3.45f,
                x + w * 1.2f, base - u * 3.3f,
                x + w * 0.85f, base - u * 3.1f
            )
            lineTo(x + w * 0.85f, base - u * 2.78f)
            lineTo(x + w * 1.7f, base - u * 2.78f)
            lineTo(x + w * 1.7f, base - u * 2.62f)
            lineTo(x + w * 0.8f, base - u * 2.5f)
            lineTo(x + w, base)
            close()
        }
        path.addPath(item)
    }
    // With cx 200 and u 40, the minarets stand at x 122 and 278, outside the dome's 1.05u
    // half-width.
    minaret(cx - u * 1.95f)
    minaret(cx + u * 1.95f)
    // Spans 4px past both canvas edges and runs u below base, so its lower edge usually falls off
    // the bottom of the canvas.
    val hall = Path().apply {
        moveTo(-4f, base + u)
        lineTo(-4f, base - u * 0.42f)
        lineTo(size.width + 4f, base - u * 0.42f)
        lineTo(size.width + 4f, base + u)
        close()
    }
    path.addPath(hall)
    return path
}

private fun Modifier.azanBackdrop(key: PrayTimes.Key): Modifier = drawWithCache {
    // Wide means landscape-shaped and shorter than 520dp. A 800x400dp canvas is wide, giving a
    // 12dp side margin and an 8dp top.
    val wide = size.width > size.height && size.height < 520.dp.toPx()
    // Otherwise the margin centres the arch in at most 620dp, with a 10dp minimum. At 400dp width
    // the formula goes negative and 10dp is used; at 900dp it gives 140dp.
    val horizontal = if (wide) 12.dp.toPx() else maxOf(10.dp.toPx(), (size.width - 620.dp.toPx()) / 2f)
    val top = if (wide) 8.dp.toPx() else 26.dp.toPx()
    val maxRise = 0.25f * size.height
    val frame = minOf(size.width, 520.dp.toPx())
    // The spring line sits below top by the smaller of a quarter of the height and 0.48 of frame.
    // On a 400x800dp portrait canvas, frame is 400, giving min(200, 192): the spring is at 26 +
    // 192 = 218dp.
    val spring = top + minOf(maxRise, 0.48f * frame)
    val frameShape = arch(size, horizontal, top, spring)
    // Inlay is inset 7dp from each side, 9dp lower at the apex and 3dp lower at the spring,
    // tracing just inside the frame.
    val inlay = arch(size, horizontal + 7.dp.toPx(), top + 9.dp.toPx(), spring + 3.dp.toPx())
    val bounds = Path().apply {
        addRect(Rect(0f, 0f, size.width, size.height))
    }
    // Canvas area not covered by the arch; onDrawBehind later clips to it to repaint the border
    // region.
    val outside = Path.combine(PathOperation.Difference, bounds, frameShape)
    // Star centres are 2 step apart and each outer radius is step, so neighbouring tips touch
    // exactly at the midpoint between centres.
    val step = frame / 13f
    val tiles = Path()
    val smallTiles = Path()
    var y = 0f
    while (y < size.height + step) {
        // Star grid centred horizontally on the canvas
        var x = size.width / 2f - ceil(size.width / 2f / (step * 2f)) * (step * 2f)
        while (x < size.width + step) {
            tiles.addPath(star8(Offset(x, y), step))
            // Same centres at 0.46 size; these are drawn only outside the arch.
            smallTiles.addPath(star8(Offset(x, y), step * 0.46f))
            x += step * 2f
        }
        y += step * 2f
    }
    val stops = sky(key)
    // Serves as both the mosque's unit size and the offset of its base from the bottom. With frame
    // 400 and height 800, min(62, 68) gives 62, so mosqueBase is 800 - 34.1.
    val mosqueUnit = minOf(0.155f * frame, size.height * 0.085f)
    val mosqueBase = size.height - mosqueUnit * 0.55f
    val mosquePath = mosque(size, mosqueBase, mosqueUnit)
    // Starts at the arch top; above it the default clamp mode repeats the first stop.
    val sky = Brush.verticalGradient(stops, startY = top, endY = size.height)
    // Glow centred 1.2 units above the mosque base with a radius of 0.62 of frame.
    val sun = Brush.radialGradient(
        listOf(Gold.copy(alpha = .34f), Color.Transparent),
        center = Offset(size.width / 2f, mosqueBase - mosqueUnit * 1.2f),
        radius = frame * 0.62f
    )
    // Darkens the middle of the canvas most and fades to transparent at the bottom.
    val scrim = Brush.verticalGradient(
        0f to Ink.copy(alpha = .10f),
        .25f to Ink.copy(alpha = .42f),
        .78f to Ink.copy(alpha = .38f),
        1f to Color.Transparent
    )
    val warmSky = Brush.verticalGradient(
        0f to Gold2.copy(alpha = .13f),
        .5f to Gold2.copy(alpha = .045f),
        1f to Color.Transparent
    )
    // Pseudo-random star field spread with golden-ratio style sequences; none at noon
    val stars = if (key == PrayTimes.Key.Dhuhr) emptyList() else List(46) { index ->
        Triple(
            Offset(
                horizontal + (size.width - horizontal * 2f) * ((index * .61803f) % 1f),
                top + size.height * .55f * ((index * .75488f) % 1f)
            ),
            (.6f + index % 3 * .35f).dp.toPx(),
            .25f + index % 4 * .14f
        )
    }
    // Order matters. Sky, stars, tile outlines, glow, mosque and scrim are painted first. The
    // clipped block then overpaints all of that outside the arch. The frame and inlay strokes come
    // last, unclipped, so the main stroke straddles the boundary and hides the seam.
    onDrawBehind(AzanScreenDrawLambda(
        sky, stars, tiles, warmSky, sun, mosquePath, mosqueBase, mosqueUnit,
        Gold.copy(alpha = .45f), scrim, outside, frameShape, smallTiles, inlay
    ))
}

/** Paints the cached backdrop parts of [azanBackdrop] in order; [outline] is the mosque outline colour. */
internal fun drawAzanScreen(
    sky: Brush, stars: List<Triple<Offset, Float, Float>>, tiles: Path, warmSky: Brush, sun: Brush, mosquePath: Path,
    mosqueBase: Float, mosqueUnit: Float, outline: Color, scrim: Brush, outside: Path,
    frameShape: Path, smallTiles: Path, inlay: Path, drawScope: DrawScope
) = with(drawScope) {
        val strokePx = 1.dp.toPx()
        drawRect(sky)
        stars.forEach { (point, radius, alpha) -> drawCircle(Cream.copy(alpha = alpha), radius, point) }
        drawPath(tiles, warmSky, style = Stroke(strokePx))
        drawRect(sun)
        drawPath(
            mosquePath,
            Brush.verticalGradient(
                listOf(Color(0xFF1C130C).copy(alpha = .92f), Color(0xFF0A0705)),
                startY = mosqueBase - mosqueUnit * 3.7f,
                endY = size.height
            )
        )
        drawPath(mosquePath, outline, style = Stroke(strokePx))
        drawRect(scrim)
        clipPath(outside) {
            drawRect(
                Brush.verticalGradient(
                    listOf(Color(0xFF0E2436), Color(0xFF0B1722), Color(0xFF080C10))
                )
            )
            drawPath(frameShape, Gold.copy(alpha = .2f))
            drawPath(frameShape, Gold.copy(alpha = .75f), style = Stroke(1.2.dp.toPx()))
            // Teal filled small stars with light-gold outlines make up the border ornament,
            // visible only outside the arch.
            drawPath(smallTiles, Color(0xFF1F6F78).copy(alpha = .75f))
            drawPath(smallTiles, Gold2.copy(alpha = .6f), style = Stroke(.8.dp.toPx()))
        }
        drawPath(frameShape, Gold, style = Stroke(2.5.dp.toPx()))
        drawPath(inlay, Gold.copy(alpha = .5f), style = Stroke(strokePx))
}

/**
 * line is the index of the row being recited and progress is a fraction clamped by Foot. playing
 * switches between the recitation view and the finished view with a close button.
 */
@Composable
fun AzanScreen(
    key: PrayTimes.Key,
    subtitle: String,
    clock: String,
    muezzin: String,
    line: Int,
    progress: Float,
    playing: Boolean,
    muted: Boolean,
    onStop: () -> Unit,
    onMute: () -> Unit,
    onClose: () -> Unit
) {
    val density = LocalDensity.current
    // Font scale is capped at 1.1 so large system text settings cannot overflow the fixed row
    // heights; density itself is kept.
    CompositionLocalProvider(
        LocalDensity provides Density(density.density, minOf(density.fontScale, 1.1f)),
        LocalContentColor provides Cream
    ) {
        // The backdrop is on the outer box so the art reaches under the system bars, while only
        // the inner box adds systemBarsPadding for the content.
        Box(Modifier.fillMaxSize().azanBackdrop(key), contentAlignment = Alignment.Center) {
            BoxWithConstraints(Modifier.fillMaxSize().systemBarsPadding(), contentAlignment = Alignment.Center) {
                // Two-pane only while playing and shorter than 620dp; compact also covers any
                // height under 450dp. At 500dp, playing gives landscape and compact, while not
                // playing gives neither.
                val landscape = playing && maxHeight < 620.dp
                val compact = landscape || maxHeight < 450.dp
                Column(
                    modifier = Modifier
                        .widthIn(max = if (landscape) 1000.dp else 700.dp)
                        .fillMaxSize()
                        .padding(horizontal = if (landscape) 18.dp else 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // At 800dp normal height this gives 80dp. A compact 400dp non-landscape screen
                    // gets 16dp, always clamped to 8..108dp.
                    Spacer(Modifier.height((this@BoxWithConstraints.maxHeight * if (compact && !landscape) .04f else .10f).coerceIn(8.dp, 108.dp)))
                    if (landscape) {
                        Row(
                            Modifier.fillMaxWidth().weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(24.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Weights 0.82 to 1.18 give the header about 41% and the lines about
                            // 59% of the row width.
                            Column(Modifier.weight(.82f), horizontalAlignment = Alignment.CenterHorizontally) {
                                Head(key, subtitle, clock, 48)
                            }
                            Lines(Modifier.weight(1.18f), line, playing)
                        }
                    } else {
                        // Head reads this as the clock size in sp; below 50 it also shrinks the
                        // title.
                        Head(key, subtitle, clock, if (compact) 46 else 56)
                        Lines(Modifier.weight(1f), line, playing)
                    }
                    // Lines take weight(1f) above, so the footer is pushed to the bottom of the
                    // column.
                    Foot(muezzin, progress, playing, muted, onStop, onMute, onClose)
                    // Bottom gap: 40dp at 800dp height, clamped to 6..42dp.
                    Spacer(Modifier.height((this@BoxWithConstraints.maxHeight * if (compact && !landscape) .015f else .05f).coerceIn(6.dp, 42.dp)))
                }
            }
        }
    }
}

@Composable
internal fun Head(key: PrayTimes.Key, subtitle: String, clock: String, clockSize: Int) {
    Text(
        key.title,
        color = Gold2,
        fontSize = if (clockSize < 50) 24.sp else 30.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = if (clockSize < 50) 32.sp else 42.sp
    )
    Text(subtitle, color = Cream.copy(alpha = .85f), fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 19.sp)
    Text(clock, color = Cream, fontSize = clockSize.sp, fontWeight = FontWeight.Bold, lineHeight = (clockSize * 1.22f).sp)
}

@Composable
internal fun Lines(modifier: Modifier, line: Int, playing: Boolean) {
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // Row height is the available height split evenly across AzanText.LINES, capped at 66dp on
        // widths over 440dp and 54dp otherwise. For example, 600dp over 10 items gives 60dp on a
        // wide screen.
        val rowHeight = minOf(maxHeight / AzanText.LINES.size, if (maxWidth > 440.dp) 66.dp else 54.dp)
        // Half the row height clamped to 13..31, then capped at width/13.5. A 60dp row gives 30,
        // but a 360dp width lowers it to about 26.7sp.
        val font = (rowHeight.value * .5f).coerceIn(13f, 31f).coerceAtMost(maxWidth.value / 13.5f)
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            AzanText.LINES.forEachIndexed { index, item ->
                val active = playing && index == line
                // Animates the gold highlight in and out as line advances.
                val bg by animateColorAsState(if (active) Gold else Color.Transparent, label = "line")
                // While playing with a valid line, rows already passed drop to 0.62 alpha and
                // later rows sit at 0.92; otherwise every row is full Cream.
                val color = if (active) Ink else if (playing && line >= 0) Cream.copy(alpha = if (index < line) .62f else .92f) else Cream
                Row(
                    Modifier.fillMaxWidth().height(rowHeight).padding(vertical = 1.dp).clip(RoundedCornerShape(14.dp)).background(bg),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // Kept to one unwrapped line, with font padding off so the glyphs centre
                    // inside the fixed-height row.
                    Text(
                        item.text,
                        softWrap = false,
                        maxLines = 1,
                        style = TextStyle(
                            color = color,
                            fontSize = font.sp,
                            fontFamily = Amiri,
                            lineHeight = (font * 1.75f).sp,
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        )
                    )
                    Spacer(Modifier.width(8.dp))
                    // Repeat count shown beside the text, darkened on the active gold row.
                    Text(
                        "${fa(item.count)} بار",
                        color = if (active) Ink.copy(alpha = .75f) else Cream.copy(alpha = .6f),
                        fontSize = 11.sp,
                        softWrap = false,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

@Composable
internal fun Foot(
    muezzin: String,
    progress: Float,
    playing: Boolean,
    muted: Boolean,
    onStop: () -> Unit,
    onMute: () -> Unit,
    onClose: () -> Unit
) {
    // The footer never grows wider than 440dp, even in the landscape layout.
    Column(Modifier.widthIn(max = 440.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(Cream.copy(alpha = .22f))) {
            // Fill width is progress times the track width, clamped to 0..1: a progress of 0.3
            // fills 30%.
            Box(Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).fillMaxHeight().background(Gold))
        }
        Spacer(Modifier.height(6.dp))
        // Shows the muezzin name while playing and a fixed end label otherwise.
        Text(if (playing) "مؤذن: $muezzin" else "پایان اذان", color = Cream.copy(alpha = .85f), fontSize = 13.sp)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            if (playing) {
                // The stop pill gets weight 1.4 against 1 for mute, about 58% to 42% of the row.
                Pill("قطع اذان", Icons.Outlined.Close, true, Modifier.weight(1.4f), onStop)
                // Label and icon show the state a tap switches to: the unmuted speaker appears
                // while muted.
                Pill(if (muted) "با صدا" else "بی\u200cصدا", if (muted) Icons.AutoMirrored.Outlined.VolumeUp else Icons.AutoMirrored.Outlined.VolumeOff, false, Modifier.weight(1f), onMute)
            } else {
                Pill("بستن", Icons.Outlined.Close, true, Modifier.weight(1f), onClose)
            }
        }
    }
}

@Composable
private fun Pill(text: String, vector: ImageVector, active: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(999.dp)
    val content = if (active) Ink else Cream
    // Clip comes before background, border and clickable, so the fill and the touch ripple all
    // follow the rounded shape.
    Row(
        modifier
            .height(52.dp)
            .clip(shape)
            .background(if (active) Gold else Ink.copy(alpha = .78f))
            .border(1.dp, Gold.copy(alpha = if (active) 1f else .7f), shape)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        Icon(vector, null, tint = content)
        Spacer(Modifier.width(8.dp))
        Text(text, color = content, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
