/*
 * Offers a widget look picker, optional buttons to pin a full or small widget, and a hint. Each
 * pick updates local state and is passed to IliaWidgets. The pin buttons appear only where canPin
 * allows them.
 */
package ir.alrenix.ilia.ui.calendar

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.alrenix.ilia.calendar.IliaWidgets
import ir.alrenix.ilia.ui.common.OutlineButton
import ir.alrenix.ilia.ui.theme.Ilia

@Composable
internal fun AzanSettingsWidgetLine(context: Context) {
    // The look is read once from IliaWidgets.look with the argument 0. Because remember has no
    // key, it is not read again later.
    val look = remember { mutableStateOf(IliaWidgets.look(context, 0)) }
    // The callback is remembered per context, so LookPicker gets a stable lambda. It first sets
    // the local state, which redraws the picker, and then calls setLookAll with the chosen look.
    LookPicker(look.value, remember(context) {
        {
            look.value = it; IliaWidgets.setLookAll(
            context,
            it
        )
        }
    })
    Spacer(Modifier.height(12.dp))
    // When canPin is false, the whole button row is skipped and only the hint below is shown.
    if (IliaWidgets.canPin(context)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlineButton(
                "+ ویجت کامل",
                onClick = remember(context) { { IliaWidgets.pin(context, small = false) } },
                modifier = Modifier.weight(1f),
            )
            OutlineButton(
                "+ ویجت کوچک",
                onClick = remember(context) { { IliaWidgets.pin(context, small = true) } },
                modifier = Modifier.weight(1f),
            )
        }
    }
    Text(
        "یا انگشت را روی جای خالی صفحه اصلی گوشی نگه دارید ← ویجت‌ها ← ایلیا.",
        fontSize = 12.sp, color = Ilia.colors.faint,
        modifier = Modifier.padding(top = 8.dp),
    )
}
