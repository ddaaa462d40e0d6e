/*
 * Shows a dialog for a LoginOutcome.DeviceLimit that lists its devices as radio rows and lets the
 * user pick one to replace. The selected device id lives in state local to the dialog, and the
 * confirm button passes that id to onReplace. deviceLabel builds each row's text from the platform
 * code and the optional device name.
 */
package ir.alrenix.ilia.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.alrenix.ilia.data.Device
import ir.alrenix.ilia.data.LoginOutcome
import ir.alrenix.ilia.ui.theme.Ilia

// ---------------------------------------------------------------------------
// دیالوگ انتخاب دستگاه برای جایگزینی، وقتی سقفِ دستگاه‌ها پر شده است
// ---------------------------------------------------------------------------

/** نگاشتِ مقدارِ `platform` دستگاه به نامِ قابل‌نمایش. */
private val PLATFORMS = mapOf(
    "android" to "اندروید",
    "ios_pwa" to "آیفون",
    "web" to "وب",
)

@Composable
private fun DeviceLimitDialog(
    limit: LoginOutcome.DeviceLimit,
    onDismiss: () -> Unit,
    onReplace: (Long) -> Unit,
) {
    // Starts as null, which keeps confirm disabled until a row is picked. remember keeps the
    // choice across recompositions, but it resets when the dialog leaves composition.
    val chosen = remember { mutableStateOf<Long?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = chosen.value != null,
                onClick = { chosen.value?.let(onReplace) },
            ) { deviceLimitConfirmLabel() }
        },
        dismissButton = { TextButton(onClick = onDismiss) { deviceLimitDismissLabel() } },
        title = { deviceLimitTitle() },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(limit.message)
                for (d in limit.devices) {
                    val selected = chosen.value == d.id
                    // The row and the RadioButton both set the same id, so tapping either one
                    // selects the device. Selection is matched by id, so devices sharing an id
                    // would all show as selected.
                    Row(
                        modifier = Modifier.fillMaxWidth().selectable(
                            selected = selected,
                            onClick = { chosen.value = d.id },
                        ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(
                            selected = selected,
                            onClick = { chosen.value = d.id },
                            colors = RadioButtonDefaults.colors(
                                selectedColor = Ilia.colors.gold,
                            ),
                        )
                        Text(deviceLabel(d))
                    }
                }
            }
        },
    )
}

private fun deviceLabel(d: Device): String {
    // An unknown code falls back to the raw value, so "ios_pwa" shows as "آیفون" and "linux" shows
    // as "linux".
    val platform = PLATFORMS[d.platform] ?: d.platform
    // A null name adds no suffix: "android" with name "Pixel" gives "اندروید — Pixel", and without
    // a name just "اندروید".
    val name = d.name?.let { " — $it" } ?: ""
    return "$platform$name"
}
