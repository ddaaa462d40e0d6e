/*
 * Supports a login form with small accessors that read or write Compose state holders, plus
 * coroutine helpers. loginFormResendCode builds a submit block from two text states and an int state
 * and hands it to loginFormRun. That call marks the form busy and clears the error before
 * launching, then puts the message of any failure into the error state. loginFormHandle then either
 * stores a device-limit outcome or may update the app theme setting.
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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
import ir.alrenix.ilia.data.ApiException
import ir.alrenix.ilia.data.LoginOutcome
import ir.alrenix.ilia.data.User
import ir.alrenix.ilia.ui.NotifyToggleCard
import ir.alrenix.ilia.ui.UpdateCard
import ir.alrenix.ilia.ui.common.IliaCard
import ir.alrenix.ilia.ui.common.OutlineButton
import ir.alrenix.ilia.ui.common.iliaFieldColors
import ir.alrenix.ilia.ui.theme.Ilia
import ir.alrenix.ilia.ui.theme.coral
import ir.alrenix.ilia.ui.theme.type
import ir.alrenix.ilia.util.enDigits
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun loginFormLambda11(state: MutableState<String>): String {
    return state.value
}

private fun loginFormLambda15(state: MutableState<String>): String {
    return state.value
}

private fun loginFormLambda19(state: MutableState<String>): String {
    return state.value
}

private fun loginFormLambda23(state: MutableState<String>): String {
    return state.value
}

private fun loginFormLambda27(state: MutableState<String>): String {
    return state.value
}

private fun loginFormError(state: MutableState<String?>): String? {
    return state.value
}

private fun setLoginFormError(state: MutableState<String?>, message: String?) {
    state.value = message
}

private fun loginFormBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLoginFormBusy(state: MutableState<Boolean>, busy: Boolean) {
    state.value = busy
}

private fun setLoginFormDeviceLimit(state: MutableState<LoginOutcome.DeviceLimit?>, outcome: LoginOutcome.DeviceLimit?) {
    state.value = outcome
}

/**
 * Reads intValue, so the counter is not boxed as it would be with a plain MutableState<Int>.
 */
private fun loginFormResendIn(state: MutableIntState): Int {
    return state.intValue
}

private fun loginFormDeviceLimit(state: MutableState<LoginOutcome.DeviceLimit?>): LoginOutcome.DeviceLimit? {
    return state.value
}

// Marks the form busy and clears the error, then runs the block; an API error is shown in the form.
internal fun loginFormRun(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    block: suspend () -> Unit
) {
    // Busy and error are set synchronously before launch, so the form shows the pending state
    // before the coroutine runs.
    setLoginFormBusy(busy, true)
    setLoginFormError(error, null)
    scope.launch {
        try {
            block()
        } catch (e: ApiException) {
            setLoginFormError(error, e.message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            setLoginFormError(error, e.message ?: "خطایی رخ داد.")
        }
        // Reached after the block completes or fails; only a cancellation propagates past it.
        setLoginFormBusy(busy, false)
    }
}

// A device limit is stored for the form; a success applies the user's theme unless it follows the system.
internal fun loginFormHandle(state: MutableState<LoginOutcome.DeviceLimit?>, outcome: LoginOutcome) {
    if (outcome is LoginOutcome.DeviceLimit) {
        setLoginFormDeviceLimit(state, outcome)
    } else {
        // For example, a theme of "dark" is written to settings, while "system" leaves the setting
        // unchanged.
        val theme = (outcome as LoginOutcome.Success).result.user.theme.takeIf { it != "system" }
        if (theme != null) AppGraph.settings.setTheme(theme)
    }
}

internal fun loginFormResendCode(
    channel: MutableState<String>,
    input: MutableState<String>,
    resendIn: MutableIntState,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>
) {
    loginFormRun(scope, busy, error, loginFormSubmitBlock(channel, input, resendIn))
}

/** Sends a login code to the typed target on the chosen channel and starts the resend countdown. */
private fun loginFormSubmitBlock(channel: MutableState<String>, input: MutableState<String>, resendIn: MutableIntState): suspend () -> Unit = {
    AppGraph.api.requestCode(channel.value, enDigits(input.value.trim()))
    resendIn.intValue = 60
}

/** Sends the code, then moves the form to the code step with an empty code field. */
internal fun requestCodeBlock(
    channel: MutableState<String>,
    input: MutableState<String>,
    step: MutableState<String>,
    code: MutableState<String>,
    resendIn: MutableIntState,
): suspend () -> Unit = {
    loginFormSubmitBlock(channel, input, resendIn)()
    code.value = ""
    step.value = "code"
}

/** Logs in with the typed code. */
internal fun codeLoginBlock(
    channel: MutableState<String>,
    input: MutableState<String>,
    code: MutableState<String>,
    limit: MutableState<LoginOutcome.DeviceLimit?>,
): suspend () -> Unit = {
    loginFormHandle(limit, AppGraph.api.verifyCode(channel.value, enDigits(input.value.trim()), enDigits(code.value)))
}

/** Logs in with the typed target and password. */
internal fun passwordLoginBlock(
    input: MutableState<String>,
    password: MutableState<String>,
    limit: MutableState<LoginOutcome.DeviceLimit?>,
): suspend () -> Unit = {
    loginFormHandle(limit, AppGraph.api.passwordLogin(enDigits(input.value.trim()), password.value))
}

/** Finishes a device-limited login by replacing the device the user chose. */
internal fun deviceLimitLoginBlock(
    limit: LoginOutcome.DeviceLimit,
    deviceId: Long,
    state: MutableState<LoginOutcome.DeviceLimit?>,
): suspend () -> Unit = { loginFormCompleteLogin(limit, deviceId, state) }

/*
 * Renders the account profile screen as one scrolling column of cards: display name editing,
 * mobile and email contacts, theme, password, notifications, updates, a security entry,
 * subscription management and logout. One coroutine scope and one nullable message state are
 * shared by the name, contact and password actions, which all go through runProfileAction. The
 * caller decides where the security and subscription cards lead through the two click callbacks.
 */
@Composable
internal fun Profile(user: User, onPrimaryClick: () -> Unit, onSecondaryClick: () -> Unit) {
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
                    OutlineButton("ذخیره نام", onClick = { scope.runProfileAction(message) { AppGraph.api.updateProfile(displayName = name) } })
                }
                HorizontalDivider(color = Ilia.colors.line)
                // ContactRow supplies its own action through onVerify, which is run in the shared
                // scope so its outcome can reach the same message state.
                ContactRow("موبایل", "sms", user.mobile?.value, onVerify = { scope.runProfileAction(message, it) })
                ContactRow("ایمیل", "email", user.email?.value, onVerify = { scope.runProfileAction(message, it) })
            }
        }
        ThemeCard()
        // hasPassword is passed through as is. Password actions share the scope and message state
        // used by the name and contact rows.
        PasswordCard(user.hasPassword, runAction = { scope.runProfileAction(message, it) })
        DevicesCard(runAction = { scope.runProfileAction(message, it) })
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
                    Text("امنیت و ورود‌ها", fontWeight = FontWeight.SemiBold, color = Ilia.colors.text)
                    Text("مسدودسازی، ورود‌های یکتای مرورگر", style = Ilia.type.meta, color = Ilia.colors.muted)
                }
            }
        }
        IliaCard(modifier = Modifier.fillMaxWidth(), onClick = onPrimaryClick) {
            Text(
                "مدیریت اشتراک‌ها",
                Modifier.fillMaxWidth().padding(16.dp),
                fontWeight = FontWeight.SemiBold,
                color = Ilia.colors.text,
            )
        }
        // Logout is launched in the screen's scope, so it is cancelled if the screen leaves
        // composition before it finishes.
        OutlineButton("خروج از حساب", modifier = Modifier.fillMaxWidth(), icon = Icons.AutoMirrored.Outlined.Logout, onClick = {
            scope.launch { profileLogout() }
        })
    }
}
