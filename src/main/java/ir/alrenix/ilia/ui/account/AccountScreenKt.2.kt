/*
 * Renders the account profile screen as one scrolling column of cards: display name editing,
 * mobile and email contacts, theme, password, notifications, updates, a security entry,
 * subscription management and logout. One coroutine scope and one nullable message state are
 * shared by the name, contact and password actions, which all go through runProfileAction. The
 * caller decides where the security and subscription cards lead through the two click callbacks.
 */
package ir.alrenix.ilia.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.data.User
import ir.alrenix.ilia.ui.NotifyToggleCard
import ir.alrenix.ilia.ui.UpdateCard
import ir.alrenix.ilia.ui.common.IliaCard
import ir.alrenix.ilia.ui.common.OutlineButton
import ir.alrenix.ilia.ui.common.iliaFieldColors
import ir.alrenix.ilia.ui.theme.Ilia
import kotlinx.coroutines.launch

@Composable
private fun Profile(user: User, onPrimaryClick: () -> Unit, onSecondaryClick: () -> Unit) {
    // Tied to this composable, so coroutines started here for saving, contact, password and logout
    // actions are cancelled when Profile leaves composition.
    val scope = rememberCoroutineScope()
    // Holds the feedback text for every profile action. While it is null, no message line is drawn
    // at the top of the column.
    val message = remember { mutableStateOf<String?>(null) }

    // با تغییر شناسهٔ کاربر، اطلاعات حساب دوباره گرفته می‌شود؛ شکست نادیده گرفته می‌شود.
    LaunchedEffect(user.id) {
        runCatching { AppGraph.api.me() }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        message.value?.let { Text(it, color = Ilia.colors.live) }
        // نام نمایشی — تغییر فقط با دکمهٔ «ذخیره نام» ثبت می‌شود.
        IliaCard(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keyed on displayName, so the draft resets whenever a new name arrives for the
                // user. A null name maps to "" so that it matches the comparison below.
                var name by remember(user.displayName) { mutableStateOf(user.displayName ?: "") }
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(100) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("نام نمایشی (اختیاری)") },
                    singleLine = true,
                    colors = iliaFieldColors(),
                )
                // The save button appears only while the draft differs from the stored name. For
                // example, a null name with an empty draft shows no button, but typing "Ali" shows
                // it.
                if (name != (user.displayName ?: "")) {
                    OutlineButton("ذخیره نام", onClick = { scope.runProfileAction(message) { AppGraph.api.saveDisplayName(name) } })
                }
                HorizontalDivider(color = Ilia.colors.line)
                // ContactRow supplies its own action through onAdd, which is run in the shared
                // scope so its outcome can reach the same message state.
                ContactRow("موبایل", "sms", user.mobile?.value, onAdd = { scope.runProfileAction(message, it) })
                ContactRow("ایمیل", "email", user.email?.value, onAdd = { scope.runProfileAction(message, it) })
            }
        }
        ThemeCard()
        // hasPassword is passed through as is. Password actions share the scope and message state
        // used by the name and contact rows.
        PasswordCard(user.hasPassword, run = { scope.runProfileAction(message, it) })
        NotifyToggleCard()
        UpdateCard()
        // The security card navigates through onSecondaryClick, and the subscriptions card below
        // uses onPrimaryClick.
        IliaCard(modifier = Modifier.fillMaxWidth(), onClick = onSecondaryClick) {
            Row(
                Modifier.fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Icon(Icons.Outlined.Shield, null, tint = Ilia.colors.coral)
                Column(Modifier.weight(1f)) {
                    Text("امنیت و ورود‌ها", fontWeight = FontWeight.SemiBold, color = Ilia.colors.body)
                    Text("مسدودسازی، ورود‌های یکتای مرورگر", style = Ilia.type.meta, color = Ilia.colors.mute)
                }
            }
        }
        IliaCard(modifier = Modifier.fillMaxWidth(), onClick = onPrimaryClick) {
            Text(
                "مدیریت اشتراک‌ها",
                Modifier.fillMaxWidth().padding(16.dp),
                fontWeight = FontWeight.SemiBold,
                color = Ilia.colors.body,
            )
        }
        // Logout is launched in the screen's scope, so it is cancelled if the screen leaves
        // composition before it finishes.
        OutlineButton("خروج از حساب", modifier = Modifier.fillMaxWidth(), icon = Icons.AutoMirrored.Outlined.Logout, onClick = {
            scope.launch { AppGraph.logout() }
        })
    }
}
