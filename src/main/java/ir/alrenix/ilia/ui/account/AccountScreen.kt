/*
 * AccountScreen watches the signed-in user from AppGraph.tokens and redraws whenever it changes,
 * showing LoginForm with a ThemeCard nested inside when there is no user, and Profile otherwise.
 * ThemeCard reads the theme setting from AppGraph.settings and passes it, with a coroutine scope,
 * to ThemeCardOptions inside a segmented button row.
 */
package ir.alrenix.ilia.ui.account

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.data.ApiException
import ir.alrenix.ilia.data.Device
import ir.alrenix.ilia.data.LoginOutcome
import ir.alrenix.ilia.ui.common.GoldButton
import ir.alrenix.ilia.ui.common.IliaCard
import ir.alrenix.ilia.ui.common.IliaTopBar
import ir.alrenix.ilia.ui.common.OutlineButton
import ir.alrenix.ilia.ui.common.rememberLoad
import ir.alrenix.ilia.ui.common.Loadable
import ir.alrenix.ilia.ui.common.iliaFieldColors
import ir.alrenix.ilia.ui.theme.Ilia
import ir.alrenix.ilia.util.enDigits
import ir.alrenix.ilia.util.fa
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal val PLATFORMS: Map<String, String> = mapOf("android" to "\u0627\u0646\u062f\u0631\u0648\u06cc\u062f", "ios_pwa" to "\u0622\u06cc\u0641\u0648\u0646", "web" to "\u0648\u0628")

@Composable
fun AccountScreen(
    onPrimaryClick: () -> Unit = {},
    onSecondaryClick: () -> Unit = {},
) {
    // Collection pauses while the lifecycle is below STARTED, and each new value recomposes the
    // screen.
    val user by AppGraph.tokens.user.collectAsStateWithLifecycle()

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        IliaTopBar(title = "\u062d\u0633\u0627\u0628 \u06a9\u0627\u0631\u0628\u0631\u06cc")

        // Signed-out users get the login form, signed-in users their profile.
        val current = user
        // Kotlin will not smart-cast the delegated user property, so this local copy is what lets
        // Profile take a non-null value.
        if (current == null) {
            // ThemeCard is passed as LoginForm's trailing content lambda, so only the signed-out
            // branch includes it here.
            LoginForm {
                ThemeCard()
            }
        } else {
            // Both callbacks default to no-ops when the caller leaves them out.
            Profile(current, onPrimaryClick, onSecondaryClick)
        }
    }
}

@Composable
fun ThemeCard() {
    // This scope is tied to ThemeCard's composition, so anything launched in it is cancelled once
    // the card leaves the screen.
    val scope = rememberCoroutineScope()
    // The State is kept undelegated so the object itself can be handed to ThemeCardOptions and
    // read there.
    val theme = AppGraph.settings.theme.collectAsStateWithLifecycle()
    IliaCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "\u062d\u0627\u0644\u062a \u0646\u0645\u0627\u06cc\u0634",
                style = MaterialTheme.typography.titleSmall,
                color = Ilia.colors.gold,
            )
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                ThemeCardOptions(scope, theme)
            }
        }
    }
}

/*
 * Builds a Compose login form that moves through three steps stored as strings in stepState:
 * "target" (pick sms or email and type the address), "code" (type a six-digit code) and
 * "password". Each submit button builds a block with requestCodeBlock, codeLoginBlock or
 * passwordLoginBlock and passes it to loginFormRun along with the shared loading and error states.
 * While loadingState is true, every submit button is disabled, and any error text appears below
 * the step controls. When deviceLimitState holds a value, a DeviceLimitDialog opens, and choosing
 * a device there retries through deviceLimitLoginBlock. The caller's content is drawn last inside
 * the scrolling column.
 */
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
                    onClick = { loginFormRun(scope, loadingState, errorState, requestCodeBlock(channelState, inputState, stepState, codeState, resendInState)) },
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
                    onClick = { loginFormRun(scope, loadingState, errorState, codeLoginBlock(channelState, inputState, codeState, deviceLimitState)) },
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(
                        onClick = { loginFormResendCode(channelState, inputState, resendInState, scope, loadingState, errorState) },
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
                    onClick = { loginFormRun(scope, loadingState, errorState, passwordLoginBlock(inputState, passwordState, deviceLimitState)) },
                )
                TextButton(onClick = { stepState.value = "target"; errorState.value = null }) {
                    Text("ورود با کد یک‌بارمصرف", color = Ilia.colors.muted)
                }
            }
        }

        // Any error set by loginFormRun or by the step buttons appears here, after the active step's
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
            onReplace = { deviceId ->
                deviceLimitState.value = null
                loginFormRun(
                    scope,
                    loadingState,
                    errorState,
                    deviceLimitLoginBlock(limit, deviceId, deviceLimitState),
                )
            },
        )
    }
}

/*
 * Shows a dialog for a LoginOutcome.DeviceLimit that lists its devices as radio rows and lets the
 * user pick one to replace. The selected device id lives in state local to the dialog, and the
 * confirm button passes that id to onReplace. deviceLabel builds each row's text from the platform
 * code and the optional device name.
 */
// ---------------------------------------------------------------------------
// دیالوگ انتخاب دستگاه برای جایگزینی، وقتی سقفِ دستگاه‌ها پر شده است
// ---------------------------------------------------------------------------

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

/** The account's signed-in devices; another one can be signed out alone, or all others at once. */
@Composable
internal fun DevicesCard(runAction: (suspend () -> Unit) -> Unit) {
    var reload by remember { mutableIntStateOf(0) }
    IliaCard(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("دستگاه‌های واردشده", style = MaterialTheme.typography.titleSmall, color = Ilia.colors.gold)
            Loadable(rememberLoad(reload) { AppGraph.api.devices() }) { list ->
                list.forEach { d ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(deviceLabel(d) + if (d.current) " (همین دستگاه)" else "", Modifier.weight(1f), color = Ilia.colors.text)
                        if (!d.current) TextButton(onClick = { runAction { AppGraph.api.removeDevice(d.id); reload++ } }) {
                            Text("خروج", color = Ilia.colors.live)
                        }
                    }
                }
                if (list.any { !it.current }) {
                    OutlineButton("خروج از دستگاه‌های دیگر", modifier = Modifier.fillMaxWidth(), onClick = {
                        runAction { AppGraph.api.logoutOthers(); reload++ }
                    })
                }
            }
        }
    }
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

@Composable
private fun deviceLimitTitle() = Text("سقف دستگاه‌ها پر شده است")

@Composable
private fun deviceLimitConfirmLabel() = Text("خروج آن دستگاه و ورود", color = Ilia.colors.gold)

@Composable
private fun deviceLimitDismissLabel() = Text("انصراف", color = Ilia.colors.muted)

/*
 * Keeps a profile error message in Compose state; actions launched by runProfileAction fill it
 * from an ApiException, and profileMessage reads it.
 */
private fun profileMessage(state: MutableState<String?>): String? = state.value

// Clears the message, then runs the block in the scope; an ApiException's message is stored in the state.
internal fun CoroutineScope.runProfileAction(
    state: MutableState<String?>,
    block: suspend () -> Unit,
) {
    // This is cleared before launch, so a previous error disappears while the new action runs.
    state.value = null
    launch {
        try {
            block()
        } catch (exception: ApiException) {
            state.value = exception.message
        }
    }
}

/*
 * Builds the account screen's contact row, where a phone number or e-mail can be viewed and
 * replaced after one-time-code confirmation. The row keeps its editor state in local remembered
 * values. It does no network work itself: each action is a suspend block handed to onVerify, and
 * the caller decides how to launch it. The block calls AuthRepository and then updates the local
 * state. A code must be sent before the code field and confirm button appear.
 */
// One contact value (phone or e-mail) with a button that opens an editor; the new value
// is confirmed with a one-time code before the editor closes.
@Composable
internal fun ContactRow(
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
                // For "sms" the value goes through fa, so it shows in Persian digits; other channels
                // show the raw value.
                Text(if (value == null) "ثبت نشده" else if (channel == "sms") fa(value) else value, maxLines = 1, overflow = TextOverflow.Ellipsis)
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
                // editing is cleared only when the verify call finishes without throwing; on
                // failure the entered code stays for another try.
                GoldButton("تأیید", onClick = { onVerify { AuthRepository.verifyOtp(input.trim().normalizePhoneDigits(), code.trim().normalizePhoneDigits()); editing = false } })
            }
        }
    }
}

/** Latin digits for a typed phone number, e-mail or code. */
private fun String.normalizePhoneDigits(): String = enDigits(this)

/*
 * Renders one contact entry as a card that switches between a read-only view and an inline
 * single-line text field. Local state tracks edit mode, the draft text, the last error message and
 * a busy flag; the confirm button and the tap on the value both go through one handler. That
 * handler starts editing or commits the trimmed draft through `onSubmit`, while a long-press can
 * call `onDelete`. A non-null result from either callback stays on screen as an error and keeps
 * the field open.
 */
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

/*
 * Renders a card where the user can create or change a password. A toggle button opens an inline
 * form. The current-password field appears only when hasPassword is true, and the new-password
 * field always appears. Pressing save hands runAction a suspend block that calls passwordCardSubmit
 * with the field and flag states, so passwordCardSubmit can close the form and show the success
 * line.
 */
@Composable
internal fun PasswordCard(hasPassword: Boolean, runAction: (suspend () -> Unit) -> Unit) {
    // remember keeps these four values across recompositions, but they reset if the card leaves
    // composition.
    val openState = remember { mutableStateOf(false) }
    var open by openState
    val currentState = remember { mutableStateOf("") }
    var current by currentState
    val newState = remember { mutableStateOf("") }
    var new by newState
    // done is set only through the state passed to passwordCardSubmit, and the toggle button clears
    // it.
    val doneState = remember { mutableStateOf(false) }
    var done by doneState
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
                }) { PasswordCardLabel(hasPassword, openState) }
            }
            // done and open are independent, so this line can show with the form open or closed,
            // depending on which states passwordCardSubmit sets.
            if (done) Text(
                "رمز عبور ذخیره شد. برای امنیت، از دستگاه‌های دیگر خارج شدید.",
                color = Ilia.colors.ok,
                style = MaterialTheme.typography.bodySmall
            )
            if (open) {
                // Without an existing password this field is never shown, so current stays as it
                // was and is still passed to passwordCardSubmit.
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
                    onClick = { runAction { passwordCardSubmit(hasPassword, newState, currentState, openState, doneState) } }
                )
            }
        }
    }
}

