/*
 * Renders a card where the user can create or change a password. A toggle button opens an inline
 * form. The current-password field appears only when hasPassword is true, and the new-password
 * field always appears. Pressing save hands runAction a suspend block that calls submitPassword
 * with the typed values and two setters, so submitPassword can close the form and show the success
 * line.
 */
package ir.alrenix.ilia.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ir.alrenix.ilia.ui.common.GoldButton
import ir.alrenix.ilia.ui.common.IliaCard
import ir.alrenix.ilia.ui.common.iliaFieldColors
import ir.alrenix.ilia.ui.theme.Ilia

@Composable
private fun PasswordCard(hasPassword: Boolean, runAction: (suspend () -> Unit) -> Unit) {
    // remember keeps these four values across recompositions, but they reset if the card leaves
    // composition.
    var open by remember { mutableStateOf(false) }
    var current by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    // done is set only through the setter passed to submitPassword, and the toggle button clears
    // it.
    var done by remember { mutableStateOf(false) }
    IliaCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("رمز عبور", color = Ilia.colors.gold, style = MaterialTheme.typography.titleSmall)
                    Text(if (hasPassword) "رمز عبور دارید." else "اختیاری؛ برای ورود بدون انتظار کد.", color = Ilia.colors.muted, style = MaterialTheme.typography.bodySmall)
                }
                // Toggling clears done, so an old success message disappears whenever the form is
                // opened or closed. The typed text in current and new is kept across toggles.
                TextButton(onClick = {
                    open = !open
                    done = false
                }) { Text(if (hasPassword) "تغییر رمز" else "ایجاد رمز") }
            }
            // done and open are independent, so this line can show with the form open or closed,
            // depending on which setters submitPassword calls.
            if (done) Text(
                "رمز عبور ذخیره شد. برای امنیت، از دستگاه‌های دیگر خارج شدید.",
                color = Ilia.colors.ok,
                style = MaterialTheme.typography.bodySmall
            )
            if (open) {
                // Without an existing password this field is never shown, so current stays as it
                // was and is still passed to submitPassword.
                if (hasPassword) OutlinedTextField(
                    value = current,
                    onValueChange = { current = it },
                    singleLine = true,
                    label = {
                        Text("رمز فعلی")
                    },
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                    colors = iliaFieldColors()
                )
                // PasswordVisualTransformation only masks what is displayed, and new still holds
                // the plain text that is sent on save.
                OutlinedTextField(
                    value = new,
                    onValueChange = { new = it },
                    singleLine = true,
                    label = {
                        Text("رمز جدید (حداقل ۸ کاراکتر)")
                    },
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                    colors = iliaFieldColors()
                )
                // Saving is only allowed once the new password has at least 8 characters
                GoldButton(
                    text = "ذخیره رمز",
                    enabled = new.length >= 8,
                    onClick = { runAction { submitPassword(hasPassword, new, current, { open = it }, { done = it }) } }
                )
            }
        }
    }
}
