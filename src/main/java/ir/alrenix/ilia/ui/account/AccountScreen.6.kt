/*
 * Renders one contact entry as a card that switches between a read-only view and an inline
 * single-line text field. Local state tracks edit mode, the draft text, the last error message and
 * a busy flag; the confirm button and the tap on the value both go through one handler. That
 * handler starts editing or commits the trimmed draft through `onSubmit`, while a long-press can
 * call `onDelete`. A non-null result from either callback stays on screen as an error and keeps
 * the field open.
 */
package ir.alrenix.ilia.ui.account

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp

// A single editable contact entry: tap to edit, confirm to submit, long-press to delete.
// Submit and delete run as suspend blocks handed to [launch]; each returns an error message or null.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ContactRow(
    label: String,
    icon: ImageVector,
    value: String,
    placeholder: String,
    isLtr: Boolean,
    valueIsRtl: Boolean,
    enabled: Boolean,
    launch: (suspend () -> Unit) -> Unit,
    onSubmit: suspend (String?) -> String?,
    canDelete: Boolean = false,
    onDelete: suspend () -> String? = { null },
    shape: Shape = RoundedCornerShape(16.dp),
) {
    // These states are remembered without a key, so they survive changes to `value`; only the
    // effect below pulls a new `value` into `draft`.
    var editing by remember { mutableStateOf(false) }
    var draft by remember { mutableStateOf(value) }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Outside edit mode this is always true, so the button can open the editor. While editing,
    // only a change that survives trimming counts: value "abc" with draft " abc " gives false, and
    // the confirm button is disabled.
    val canCommit = !editing || draft.trim() != value.trim()
    val tapValue: () -> Unit = {
        if (enabled && !busy) {
            // The same handler both opens the editor and commits it, depending on `editing`.
            if (editing) {
                if (canCommit) {
                    // The trimmed text is captured before launching, so later typing does not
                    // change what is submitted. An all-space draft is submitted as "".
                    val text = draft.trim()
                    launch {
                        busy = true
                        // `busy` blocks further taps and disables the field while the call is
                        // suspended. A null result becomes "", which is treated as success and
                        // closes the editor.
                        error = onSubmit(text) ?: ""
                        busy = false
                        if (error.isEmpty()) editing = false
                    }
                } else {
                    // nothing changed — just collapse
                    editing = false
                }
            } else {
                // The draft is reset from the current value on each opening, so text left from an
                // earlier session is discarded.
                draft = value
                error = ""
                editing = true
            }
        }
    }
    // Delete uses the same busy and error handling as submit. A null result also closes the
    // editor, though this action is only wired to the read-only view.
    val delete: () -> Unit = {
        if (enabled && !busy) {
            launch {
                busy = true
                error = onDelete() ?: ""
                busy = false
                if (error.isEmpty()) editing = false
            }
        }
    }
    // When a new `value` arrives while the entry is not being edited, the draft picks it up. While
    // editing, the user's text is kept.
    LaunchedEffect(value) {
        if (!editing) draft = value
    }
    Surface(
        shape = shape,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column {
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    icon,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(22.dp),
                )
                Spacer(Modifier.width(12.dp))
                // In edit mode the field replaces the value column. The clickable area goes away,
                // so the button is the only way to confirm.
                if (editing) {
                    BasicTextField(
                        value = draft,
                        onValueChange = { draft = it },
                        enabled = enabled && !busy,
                        singleLine = true,
                        textStyle = MaterialTheme.typography.bodyLarge.copy(
                            color = MaterialTheme.colorScheme.onSurface,
                            textDirection = if (valueIsRtl) TextDirection.Rtl else TextDirection.Ltr,
                            textAlign = if (isLtr) TextAlign.Right else TextAlign.Left,
                        ),
                        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                        modifier = Modifier
                            .weight(1f)
                            .height(28.dp),
                        decorationBox = { inner ->
                            if (draft.isEmpty()) {
                                // The placeholder is drawn under the inner text field only while
                                // the draft is empty, acting as a hint.
                                Text(
                                    placeholder,
                                    style = MaterialTheme.typography.bodyLarge,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            inner()
                        },
                    )
                } else {
                    // Tap and long-press apply only to the value column. A null `onLongClick` when
                    // `canDelete` is false means long-press does nothing.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .combinedClickable(
                                enabled = enabled && !busy,
                                onClick = tapValue,
                                onLongClick = if (canDelete) delete else null,
                            ),
                    ) {
                        Text(
                            if (value.isNotEmpty()) value else placeholder,
                            style = MaterialTheme.typography.bodyLarge,
                            color = if (value.isNotEmpty()) MaterialTheme.colorScheme.onSurface
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = if (isLtr) TextAlign.Right else TextAlign.Left,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // With a value the caption shows the label. When empty, it shows the label
                        // with a prefix word, as a prompt to add one.
                        Text(
                            if (value.isNotEmpty()) label else "افزودن $label",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                Spacer(Modifier.width(8.dp))
                // This parses as `!busy && (if editing then enabled && canCommit else enabled)`,
                // so while editing the button needs an actual change.
                TextButton(
                    onClick = tapValue,
                    enabled = !busy && if (editing) enabled && canCommit else enabled,
                ) { Text(if (editing) "تأیید" else "ویرایش") }
            }
            // The error stays until the next successful call or until the editor is opened again.
            if (error.isNotEmpty()) {
                Text(
                    error,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = 10.dp),
                )
            }
        }
    }
}
