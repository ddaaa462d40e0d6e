/*
 * Handles a single touch gesture from the first press until every pointer lifts, writing zoom and
 * pan into state the caller owns and reads. Each pointer event updates scale and offset together.
 * Pan is bounded through clampPageOffset using the page size held in box.
 */
package ir.alrenix.ilia.ui.reader

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.IntSize

/**
 * Pinch-to-zoom + pan for the reading page. A single finger at scale 1 is
 * left unconsumed; 2 fingers (or any active zoom) consume the event and
 * transform the page.
 */
suspend fun AwaitPointerEventScope.pageZoomGesture(
    scale: MutableFloatState,
    offset: MutableState<Offset>,
    box: MutableState<IntSize>,
) {
    // With requireUnconsumed = false, a press that another handler already consumed still starts
    // this gesture.
    awaitFirstDown(requireUnconsumed = false)
    do {
        val event = awaitPointerEvent()
        val pointers = event.changes.count { it.pressed }
        if (pointers >= 2 || scale.floatValue > 1f) {
            // Zoom compounds on the current scale and is capped: at scale 2, a pinch factor of 1.5
            // gives 3, while a factor of 3 gives 6, which is clamped to 4.
            val newScale = (scale.floatValue * event.calculateZoom()).coerceIn(1f, 4f)
            val newOffset =
                if (newScale <= 1.01f) {
                    Offset.Zero
                } else {
                    clampPageOffset(box, offset.value + event.calculatePan(), newScale)
                }
            offset.value = newOffset
            scale.floatValue = if (newScale <= 1.01f) 1f else newScale
            event.changes.forEach { if (it.positionChanged()) it.consume() }
        }
    } while (event.changes.any { it.pressed })
}

/** Keeps a page zoomed by [s] from being panned past the edges of the [box] it fills. */
internal fun clampPageOffset(box: MutableState<IntSize>, o: Offset, s: Float): Offset {
    // Scaling about the centre pushes the content out by (s − 1) × size / 2 on each side: a
    // 1000 px wide box at scale 2.5 allows x offsets in −750..750.
    val extra = s - 1f
    val maxX = box.value.width * extra / 2f
    val maxY = extra * box.value.height / 2f
    return Offset(o.x.coerceIn(-maxX, maxX), o.y.coerceIn(-maxY, maxY))
}
