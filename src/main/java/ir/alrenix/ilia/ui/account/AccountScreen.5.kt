/*
 * Builds the account screen's contact row, where a phone number or e-mail can be viewed and
 * replaced after one-time-code confirmation. The row keeps its editor state in local remembered
 * values. It does no network work itself: each action is a suspend block handed to onVerify, and
 * the caller decides how to launch it. The block calls AuthRepository and then updates the local
 * state. A code must be sent before the code field and confirm button appear.
 */
package ir.alrenix.ilia.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ir.alrenix.ilia.ui.common.GoldButton
import ir.alrenix.ilia.ui.common.OutlineButton
import ir.alrenix.ilia.ui.common.iliaFieldColors
import ir.alrenix.ilia.ui.theme.Ilia
import ir.alrenix.ilia.util.fa

// One contact value (phone or e-mail) with a button that opens an editor; the new value
// is confirmed with a one-time code before the editor closes.
@Composable
private fun ContactRow(
    title: String,
    channel: String,
    value: String?,
    onVerify: (suspend () -> Unit) -> Unit,
) {
    // editing shows or hides the editor, and sent switches it from the send step to the code step;
    // the toggle button resets all four values together.
    var editing by remember { mutableStateOf(false) }
    var input by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var sent by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(title, color = Ilia.colors.muted, style = MaterialTheme.typography.labelMedium)
                // For "sms" the value goes through fa, and a null result from fa shows the same
                // unset text as a null value; other channels show the raw value.
                Text(if (value == null) "ثبت نشده" else if (channel == "sms") fa(value) ?: "ثبت نشده" else value, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Clearing input, code and sent on every toggle means reopening always starts again at
            // the send step.
            TextButton(onClick = { editing = !editing; sent = false; input = ""; code = "" }) { Text(if (editing) "انصراف" else if (value == null) "افزودن" else "تغییر", color = Ilia.colors.gold) }
        }
        if (editing) {
            // The "sms" channel gets a phone keypad; any other channel gets an e-mail keyboard.
            OutlinedTextField(input, { input = it }, modifier = Modifier.fillMaxWidth(), label = { Text(if (channel == "sms") "شماره موبایل جدید" else "ایمیل جدید") }, keyboardOptions = KeyboardOptions(keyboardType = if (channel == "sms") KeyboardType.Phone else KeyboardType.Email), singleLine = true, colors = iliaFieldColors())
            // sent turns true only after requestOtp returns, so a request that throws leaves the
            // send button in place.
            if (!sent) OutlineButton("ارسال کد تأیید", onClick = { onVerify { AuthRepository.requestOtp(channel, input.trim().normalizePhoneDigits()); sent = true } })
            else {
                // Input is cut to six characters, so pasting "1234567" keeps "123456".
                OutlinedTextField(code, { code = it.take(6) }, modifier = Modifier.fillMaxWidth(), label = { Text("کد تأیید") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), colors = iliaFieldColors())
                // editing is cleared only when every call before it finishes without throwing; on
                // failure the entered code stays for another try.
                GoldButton("تأیید", onClick = { onVerify { AuthRepository.requestOtp(channel, input.trim().normalizePhoneDigits()); AuthRepository.verifyOtp(input.trim().normalizePhoneDigits(), code.trim().normalizePhoneDigits()); editing = false } })
            }
        }
    }
}
