/*
 * Builds a Compose login form that moves through three steps stored as strings in stepState:
 * "target" (pick sms or email and type the address), "code" (type a six-digit code) and
 * "password". Each submit button builds a block with requestCodeBlock, codeLoginBlock or
 * passwordLoginBlock and passes it to runLogin along with the shared loading and error states.
 * While loadingState is true, every submit button is disabled, and any error text appears below
 * the step controls. When deviceLimitState holds a value, a DeviceLimitDialog opens, and choosing
 * a device there retries through deviceLimitLoginBlock. The caller's content is drawn last inside
 * the scrolling column.
 */
package ir.alrenix.ilia.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ir.alrenix.ilia.data.LoginOutcome
import ir.alrenix.ilia.ui.common.GoldButton
import ir.alrenix.ilia.ui.common.iliaFieldColors
import ir.alrenix.ilia.ui.theme.Ilia
import ir.alrenix.ilia.util.enDigits
import ir.alrenix.ilia.util.fa
import kotlinx.coroutines.delay

/**
 * Channel, input, code, password and step use rememberSaveable, so they survive configuration
 * changes. Error, loading, the resend countdown and the device-limit prompt use plain remember, so
 * they reset when the composable is recreated.
 */
@Composable
fun LoginForm(content: @Composable () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    val channelState = rememberSaveable { mutableStateOf("sms") }
    val inputState = rememberSaveable { mutableStateOf("") }
    val codeState = rememberSaveable { mutableStateOf("") }
    val passwordState = rememberSaveable { mutableStateOf("") }
    val stepState = rememberSaveable { mutableStateOf("target") }
    // A null value hides the error text. Every step switch and every channel change sets it back
    // to null.
    val errorState = remember { mutableStateOf<String?>(null) }
    val loadingState = remember { mutableStateOf(false) }
    val resendInState = remember { mutableIntStateOf(0) }
    val deviceLimitState = remember { mutableStateOf<LoginOutcome.DeviceLimit?>(null) }
    // Counts the resend timer down one second per run.
    LaunchedEffect(resendInState.intValue) {
        // The effect is keyed on the counter, so each decrement restarts it. Starting from 3, it
        // runs at 3, 2 and 1, reaches 0 after about three seconds, and then does nothing until the
        // counter is set again.
        if (resendInState.intValue > 0) { delay(1000); resendInState.intValue = resendInState.intValue - 1 }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("ورود یا ثبت‌نام", color = Ilia.colors.gold2, style = MaterialTheme.typography.titleLarge)
        Text(
            "با شماره موبایل یا ایمیل وارد شوید؛ اگر حساب نداشته باشید، خودکار ساخته می‌شود.",
            color = Ilia.colors.muted,
        )

        val step = stepState.value
        // The channel picker and the address field are shared by the target and password steps.
        // Password login takes its identifier from inputState, but it is not given channelState.
        if (step == "target" || step == "password") {
            val options = listOf("sms" to "موبایل", "email" to "ایمیل")
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                options.forEachIndexed { index, (value, label) ->
                    SegmentedButton(
                        selected = channelState.value == value,
                        onClick = {
                            channelState.value = value
                            inputState.value = ""
                            errorState.value = null
                        },
                        shape = SegmentedButtonDefaults.itemShape(index, options.size),
                        colors = SegmentedButtonDefaults.colors(
                            activeContainerColor = Ilia.colors.gold,
                            activeContentColor = Ilia.colors.onGold,
                        ),
                        icon = {},
                        label = { Text(label) },
                    )
                }
            }
            OutlinedTextField(
                value = inputState.value,
                onValueChange = { inputState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(if (channelState.value == "sms") "شمارهٔ موبایل" else "آدرس ایمیل") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = if (channelState.value == "sms") KeyboardType.Phone else KeyboardType.Email,
                ),
                singleLine = true,
                colors = iliaFieldColors(),
            )
        }

        when (stepState.value) {
            "target" -> {
                // This button is enabled only when nothing is loading and the input is non-blank.
                // The request block receives stepState, codeState and resendInState, so it has
                // access to the step change and the resend countdown.
                GoldButton(
                    text = if (loadingState.value) "در حال ارسال…" else "دریافت کد ورود",
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loadingState.value && inputState.value.isNotBlank(),
                    onClick = { runLogin(scope, loadingState, errorState, requestCodeBlock(channelState, inputState, stepState, codeState, resendInState)) },
                )
                // Switching to password mode keeps the typed address and only clears the error.
                TextButton(onClick = { stepState.value = "password"; errorState.value = null }) {
                    Text("حساب دارم و رمز عبور دارم؛ با رمز وارد می‌شوم", color = Ilia.colors.muted)
                }
            }
            "code" -> {
                Text(
                    "کد ۶ رقمی ارسال‌شده به ${inputState.value.fa()} را وارد کنید.",
                    color = Ilia.colors.muted,
                )
                OutlinedTextField(
                    value = codeState.value,
                    onValueChange = { codeState.value = it.take(6) },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.titleLarge.copy(textAlign = TextAlign.Center),
                    label = { Text("کد ورود") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                    colors = iliaFieldColors(),
                )
                GoldButton(
                    text = if (loadingState.value) "در حال بررسی…" else "ورود",
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loadingState.value && enDigits(codeState.value).length == 6,
                    onClick = { runLogin(scope, loadingState, errorState, codeLoginBlock(channelState, inputState, codeState, deviceLimitState)) },
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(
                        onClick = { resendCode(channelState, inputState, resendInState, scope, loadingState, errorState) },
                        enabled = resendInState.intValue == 0 && !loadingState.value,
                    ) { Text(if (resendInState.intValue > 0) "ارسال دوباره تا ${resendInState.intValue.fa()} ثانیه" else "ارسال دوباره کد", color = Ilia.colors.gold) }
                    // Going back to edit keeps the typed address and the previous code value and
                    // clears only the error.
                    TextButton(onClick = { stepState.value = "target"; errorState.value = null }) {
                        Text("ویرایش", color = Ilia.colors.muted)
                    }
                }
            }
            "password" -> {
                OutlinedTextField(
                    value = passwordState.value,
                    onValueChange = { passwordState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("رمز عبور") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                    colors = iliaFieldColors(),
                )
                GoldButton(
                    text = if (loadingState.value) "در حال بررسی…" else "ورود",
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loadingState.value && inputState.value.isNotBlank() && passwordState.value.isNotBlank(),
                    onClick = { runLogin(scope, loadingState, errorState, passwordLoginBlock(inputState, passwordState, deviceLimitState)) },
                )
                TextButton(onClick = { stepState.value = "target"; errorState.value = null }) {
                    Text("ورود با کد یک‌بارمصرف", color = Ilia.colors.muted)
                }
            }
        }

        // Any error set by runLogin or by the step buttons appears here, after the active step's
        // controls.
        errorState.value?.let {
            Text(it, color = Ilia.colors.live)
        }
        // The caller's extra UI is placed at the bottom of the scrolling column, after the error
        // text.
        content()
    }

    // The dialog sits outside the Column and shows for as long as deviceLimitState is non-null.
    // Dismissing it clears the state without logging in. Selecting a device clears the state
    // first, then runs the login with the captured limit and chosen deviceId, and passes
    // deviceLimitState into that block as well.
    deviceLimitState.value?.let { limit ->
        DeviceLimitDialog(
            limit = limit,
            onDismiss = { deviceLimitState.value = null },
            onLimitSelected = { deviceId ->
                deviceLimitState.value = null
                runLogin(
                    scope,
                    loadingState,
                    errorState,
                    deviceLimitLoginBlock(limit, deviceId, deviceLimitState),
                )
            },
        )
    }
}
