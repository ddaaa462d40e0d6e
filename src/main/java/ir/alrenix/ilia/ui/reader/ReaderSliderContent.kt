/*
 * Builds the content lambda for an animated bottom bar that shows the page number and lets the
 * reader drag to another page. A remembered float state holds the slider position during a drag.
 * While it is set, both the label and the slider follow it. Otherwise they follow the current
 * page, capped to the session's allowed pages. Releasing the thumb resets the state and scrolls
 * the pager in the caller's coroutine scope.
 */
package ir.alrenix.ilia.ui.reader

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ir.alrenix.ilia.data.ReaderSession
import ir.alrenix.ilia.ui.theme.Ilia
import ir.alrenix.ilia.util.fa
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Bottom bar with the page label and a page slider; -1 in the state means the slider is not being dragged
@Suppress("FunctionName")
internal fun ReaderSliderContent(
    current: Int,
    session: ReaderSession,
    scope: CoroutineScope,
    pager: PagerState,
): @Composable AnimatedVisibilityScope.() -> Unit = {
    val state = remember { mutableFloatStateOf(-1f) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = Color(0xE6101010))
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The label is one-based. During a drag, a slider value of 4.7 reads as page 5. Otherwise
        // current is shown as is but capped, so current 12 with 10 allowed pages reads 10 of 10.
        Text(
            text = "صفحه " + fa(
                if (state.floatValue >= 0) state.floatValue.toInt() + 1
                else current.coerceAtMost(session.allowedPages)
            ) + " از " + fa(session.allowedPages),
            modifier = Modifier.fillMaxWidth(),
            color = Color.White,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelLarge
        )

        // With a single allowed page there is nothing to slide across, so only the label is drawn.
        if (session.allowedPages > 1)
            // The slider works in zero-based indices over 0 to allowedPages - 1 with no steps, so
            // it moves continuously. For example, current 3 puts the thumb at 2.0.
            Slider(
                value =
                    if (state.floatValue >= 0) state.floatValue
                    else (current - 1).coerceAtMost(session.allowedPages - 1).toFloat(),
                onValueChange = { state.floatValue = it },
                valueRange = 0f..(session.allowedPages - 1).toFloat(),
                steps = 0,
                onValueChangeFinished = {
                    val dest = state.floatValue.toInt()
                    state.floatValue = -1f
                    scope.launch {
                        // dest is truncated and captured before the state goes back to -1, since
                        // the reset would lose it. A release at 4.7 scrolls to index 4, the page
                        // the label showed as 5, and scrollToPage jumps there without animation.
                        pager.scrollToPage(dest)
                    }
                },
                colors = SliderDefaults.colors(
                    thumbColor = Ilia.colors.gold,
                    activeTrackColor = Ilia.colors.gold,
                )
            )
    }
}
