/*
 * One-line text that shrinks its font, step by step, until it fits the width it is given.
 */
package ir.alrenix.ilia.ui.common

import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.takeOrElse

/**
 * [text] on one line in [style], at most at the style's size and down to 8 sp when space is short.
 * An unspecified [color] takes the content color; a null [weight] keeps the style's weight.
 */
@Composable
fun FitText(
    text: String,
    color: Color = Color.Unspecified,
    weight: FontWeight? = null,
    style: TextStyle = MaterialTheme.typography.labelMedium,
) {
    val s = style.copy(
        color = color.takeOrElse { style.color.takeOrElse { LocalContentColor.current } },
        fontWeight = weight ?: style.fontWeight,
    )
    BasicText(
        text, style = s, maxLines = 1,
        autoSize = TextAutoSize.StepBased(8.sp, s.fontSize.takeOrElse { 12.sp }, 0.5.sp),
    )
}
