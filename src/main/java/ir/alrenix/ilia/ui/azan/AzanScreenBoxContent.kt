/*
 * Lays out the azan screen inside a BoxWithConstraints and picks a side-by-side row or a stacked
 * column from the available size. Both layouts give Head, Lines and Foot the same state and pass
 * the three callbacks straight to Foot. Only the arrangement, spacing and the size value handed to
 * Head change.
 */
package ir.alrenix.ilia.ui.azan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.alrenix.ilia.calendar.PrayTimes

private class AzanScreenBoxContent(
    private val line: Int,
    private val playing: Boolean,
    private val key: PrayTimes.Key,
    private val subtitle: String,
    private val clock: String,
    private val muezzin: String,
    private val progress: Float,
    private val muted: Boolean,
    private val onStop: () -> Unit,
    private val onMute: () -> Unit,
    private val onClose: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) = with(scope) {
        // Short landscape screens: heading and controls beside the lines
        val wide = maxWidth > maxHeight && maxHeight < 520.dp
        // For example, 800×400 dp is wider than tall and under 520 dp high, so it takes the row.
        // 900×600 dp fails the height test and falls through to the column.
        if (wide) {
            Row(
                modifier = Modifier
                    .widthIn(max = 900.dp)
                    .fillMaxSize()
                    .padding(horizontal = 40.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f on both this column and Lines splits the row width evenly between
                // them.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(Modifier.height(30.dp))
                    // Passes the same 40 that the compact column uses.
                    Head(key, subtitle, clock, 40)
                    Spacer(Modifier.height(10.dp))
                    Foot(muezzin, progress, playing, muted, onStop, onMute, onClose)
                }
                Spacer(Modifier.width(20.dp))
                Lines(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .padding(top = 18.dp),
                    line = line,
                    playing = playing,
                )
            }
            // Ends the with-lambda early so the column layout below is not emitted as well.
            return@with
        }

        // Heights are fractions of maxHeight. At 600 dp the layout is compact, giving topReserve
        // 51 dp and a fixed footReserve of 12 dp. At 800 dp, topReserve is 92 dp and footReserve
        // 40 dp.
        val compact = maxHeight < 620.dp
        val topReserve = maxHeight * if (compact) 0.085f else 0.115f
        val footReserve = if (compact) 12.dp else maxHeight * 0.05f

        Column(
            modifier = Modifier
                .fillMaxHeight()
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .padding(horizontal = 26.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(topReserve))
            Head(key, subtitle, clock, if (compact) 40 else 56)
            Spacer(Modifier.height(if (compact) 6.dp else 14.dp))
            Lines(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .widthIn(max = 480.dp),
                line = line,
                playing = playing,
            )
            Spacer(Modifier.height(if (compact) 8.dp else 14.dp))
            Foot(muezzin, progress, playing, muted, onStop, onMute, onClose)
            Spacer(Modifier.height(footReserve))
        }
    }
}
