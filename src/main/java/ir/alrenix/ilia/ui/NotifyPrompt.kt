/*
 * Composables that ask for, switch and explain news notifications. rememberEnableNotify wraps the
 * runtime permission flow into one callable, and both NotifyPrompt (a one-time delayed dialog) and
 * NotifyToggleCard (a settings switch) use it with their own result handler. After a grant,
 * NotifyPrompt may swap to BackgroundHelpDialog. That dialog and BackgroundSteps build Step rows
 * for the battery and autostart settings reported by BackgroundHelp. Flags on AppGraph.settings
 * (notifyAsked, backgroundHelpShown, autostartDone) stop prompts from coming back, and
 * needsBackgroundHelp decides whether the help is worth showing.
 */
package ir.alrenix.ilia.ui

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.notify.BackgroundHelp
import ir.alrenix.ilia.notify.NewsNotifications
import ir.alrenix.ilia.ui.common.IliaCard
import ir.alrenix.ilia.ui.common.OutlineButton
import ir.alrenix.ilia.ui.theme.Ilia
import kotlinx.coroutines.delay

/**
 * One launcher owns the POST_NOTIFICATIONS request+result. On grant the news notifications are enabled;
 * the caller always gets the outcome through [onResult].
 */
@Composable
private fun rememberEnableNotify(onResult: (Boolean) -> Unit): () -> Unit {
    val context = LocalContext.current
    // The result lambda is remembered with context and onResult as keys, so a new handler from the
    // caller builds a new lambda instead of keeping a stale one.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = remember(context, onResult) {
            { granted ->
                if (granted) NewsNotifications.enable(context)
                // Runs for both outcomes, so a denial still reaches the caller; enable is called
                // only on a grant.
                onResult(granted)
            }
        },
    )
    return remember(context, launcher, onResult) {
        {
            // On API 33 and up the system dialog is launched only while posting is not yet
            // allowed. Otherwise the callable enables directly and reports true without any
            // dialog. Example: API 34 with the permission missing goes to the launcher, while API
            // 31 goes to enable and then onResult(true).
            if (Build.VERSION.SDK_INT >= 33 && !NewsNotifications.canPost(context)) {
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                NewsNotifications.enable(context)
                onResult(true)
            }
        }
    }
}

/** Asks once to turn on news notifications; if they are already on, shows the background setup help once. */
@Composable
fun NotifyPrompt(enabled: Boolean) {
    val context = LocalContext.current
    var show by remember { mutableStateOf(false) }
    var help by remember { mutableStateOf(false) }

    // Keyed on enabled, so the effect restarts when it flips. While it is false nothing is
    // scheduled, and a flip during the delay cancels the effect before the flag is set.
    LaunchedEffect(enabled) {
        if (!enabled) return@LaunchedEffect
        val s = AppGraph.settings
        // The branches exclude each other: if notifications are on, only the help can appear; if
        // they are off and were never asked about, only the prompt can appear. If they are off and
        // were already asked about, nothing is shown.
        if (s.notifyEnabled.value) {
            // already decided: walk an existing user through the background setup once
            if (!s.backgroundHelpShown && needsBackgroundHelp(context)) {
                // The delay is cancellable, so leaving composition within 2500 ms never shows the
                // help.
                delay(2500)
                help = true
            }
        } else if (!s.notifyAsked) {
            delay(2500)
            show = true
        }
    }

    // A grant closes the prompt and opens the help while background setup is incomplete. A denial
    // only closes the prompt. notifyAsked was already set by the confirm button before enable ran.
    val onResult: (Boolean) -> Unit = remember(context) {
        { granted ->
            show = false
            if (granted && needsBackgroundHelp(context)) help = true
        }
    }
    val enable = rememberEnableNotify(onResult)

    // The help dialog takes priority, and the early return keeps both dialogs from showing at
    // once. Closing it saves backgroundHelpShown, so the effect's check skips the help afterwards.
    if (help) {
        BackgroundHelpDialog(onClose = {
            AppGraph.settings.backgroundHelpShown = true
            help = false
        })
        return
    }

    if (show) {
        // Each way out (outside dismissal, confirm, or "not now") sets notifyAsked, so the prompt
        // is not shown again. Confirm does not clear show itself; onResult clears it once enable
        // reports an outcome.
        AlertDialog(
            onDismissRequest = { AppGraph.settings.notifyAsked = true; show = false },
            icon = {
                Icon(Icons.Outlined.NotificationsActive, null, tint = Ilia.colors.gold, modifier = Modifier.size(28.dp))
            },
            title = { Text("اعلان مطالب تازه", style = MaterialTheme.typography.titleMedium) },
            text = {
                Text(
                    "خبرهای تازه‌ی «ایلیا» — سخنرانی‌ها و متن‌های جدید — را که از سایت دفتر منتشر می‌شود " +
                        "به‌صورت خودکار و پس‌زمینه بگیرید.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            },
            confirmButton = {
                TextButton(onClick = { AppGraph.settings.notifyAsked = true; enable() }) {
                    Text("فعال کردن", color = Ilia.colors.gold)
                }
            },
            dismissButton = {
                TextButton(onClick = { AppGraph.settings.notifyAsked = true; show = false }) {
                    Text("فعلاً نه", color = Ilia.colors.muted)
                }
            },
        )
    }
}

/** Settings toggle for news notifications. */
@Composable
fun NotifyToggleCard(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The switch reflects the notifyEnabled flow, not local state, so it moves only when that flow
    // changes after enable or disable.
    val on by AppGraph.settings.notifyEnabled.collectAsStateWithLifecycle()
    // True after the permission was denied; shows how to turn it on in the system settings.
    var denied by remember { mutableStateOf(false) }
    // Each result overwrites denied, so a later grant hides the hint again.
    val onResult: (Boolean) -> Unit = remember { { granted -> denied = !granted } }
    val enable = rememberEnableNotify(onResult)

    IliaCard(modifier = modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
                    Text("اعلان مطالب تازه", style = MaterialTheme.typography.titleSmall, color = Ilia.colors.gold)
                    Text("سخنرانی، کتاب، جلسه و اطلاعیه‌های تازه", color = Ilia.colors.muted,
                        style = MaterialTheme.typography.bodySmall)
                }
                // Turning the switch on goes through enable, which may show the system dialog.
                // Turning it off calls disable directly.
                Switch(
                    checked = on,
                    onCheckedChange = { wanted ->
                        if (wanted) {
                            enable()
                        } else {
                            NewsNotifications.disable(context)
                        }
                    },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Ilia.colors.onGold,
                        checkedTrackColor = Ilia.colors.gold,
                    ),
                )
            }
            if (denied) {
                Text(
                    "اجازه اعلان داده نشد. برای روشن کردن: تنظیمات گوشی ← برنامه‌ها ← ایلیا ← اعلان‌ها.",
                    color = Ilia.colors.live,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }
    }
}

/**
 * The two settings that let background delivery work: battery unrestricted (the standard dialog) and
 * OEM autostart (a Settings screen the user flips by hand). Each step shows a check once it is done.
 */
@Composable
fun BackgroundSteps(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // ON_RESUME bump forces a re-read after the user returns from the system screens.
    var pulse by remember { mutableIntStateOf(0) }
    // The effect increments pulse on every resume, including the first. That invalidates
    // batteryOk, so the battery status is read again when the user comes back from the system
    // dialog.
    LifecycleResumeEffect(Unit) {
        pulse++
        NotifyPromptPauseOrDispose(this)
    }
    // Example: pulse 0 reads false. The user allows the exemption and returns, pulse becomes 1,
    // the status is read again as true, and the step shows its check.
    val batteryOk = remember(pulse) { BackgroundHelp.batteryUnrestricted(context) }
    // Read once per composition lifetime; null leaves out the autostart step and its tip.
    val autostart = remember { BackgroundHelp.autostartBrand() }
    // Autostart status is not read from the system. The user's "done" tap is stored both in
    // settings (to persist it) and in this local state (to update the screen right away).
    var autostartDone by remember { mutableStateOf(AppGraph.settings.autostartDone) }

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            "برای اینکه اعلان‌ها با اپ بسته هم برسند، گوشی باید اجازه دهد ایلیا گاه‌به‌گاه در پس‌زمینه سری به سایت بزند (مصرف باتری بسیار کم است):",
            color = Ilia.colors.muted, style = MaterialTheme.typography.bodySmall,
        )
        Step(
            done = batteryOk,
            title = "۱. برداشتن محدودیت باتری",
            description = "در پنجره‌ای که باز می‌شود «اجازه دادن» (Allow) را بزنید.",
            buttonLabel = "برداشتن محدودیت",
            onClick = { BackgroundHelp.requestBatteryUnrestricted(context) },
        )
        if (autostart != null) {
            Step(
                done = autostartDone,
                title = "۲. روشن کردن «اجرای خودکار» در گوشی $autostart",
                description = "در صفحه‌ای که باز می‌شود، «اجرای خودکار» (Autostart) ایلیا را روشن کنید. اگر بخش «صرفه‌جویی باتری» هم بود، آن را روی «بدون محدودیت» (No restrictions) بگذارید. بعد برگردید و «انجام دادم» را بزنید.",
                buttonLabel = "باز کردن تنظیمات",
                onClick = { BackgroundHelp.openAutostart(context) },
                extra = if (!autostartDone) {
                    {
                        // Shown only while autostart is not confirmed; Step also hides the whole
                        // button row once done is true.
                        TextButton(
                            onClick = { AppGraph.settings.autostartDone = true; autostartDone = true },
                        ) { Text("انجام دادم", color = Ilia.colors.gold) }
                    }
                } else null,
            )
            Text(
                "نکته: ایلیا را از فهرست برنامه‌های اخیر با کشیدن نبندید، و هرگز «توقف اجباری» (Force stop) نزنید؛ در آن صورت تا باز کردن دوباره اپ اعلانی نمی‌آید.",
                color = Ilia.colors.muted, style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * A done step collapses to an icon and title: the check icon and ok tint replace the empty circle,
 * and the description and buttons are no longer drawn.
 */
@Composable
private fun Step(
    done: Boolean,
    title: String,
    description: String,
    buttonLabel: String,
    extra: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = if (done) Icons.Outlined.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (done) Ilia.colors.ok else Ilia.colors.muted,
            )
            Text(title, color = Ilia.colors.text, style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(start = 8.dp))
        }
        if (!done) {
            Text(description, color = Ilia.colors.muted, style = MaterialTheme.typography.bodySmall)
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlineButton(text = buttonLabel, onClick = onClick)
                extra?.invoke()
            }
        }
    }
}

@Composable
private fun BackgroundHelpDialog(onClose: () -> Unit) {
    // Confirm and outside dismissal both call onClose. Unlike BackgroundSteps, the battery status
    // here is read on each recomposition with no resume refresh. The autostart step is always
    // drawn as not done and has no confirm button.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("متوجه شدم", color = Ilia.colors.gold) } },
        icon = { Icon(Icons.Outlined.Info, null, tint = Ilia.colors.gold, modifier = Modifier.size(26.dp)) },
        title = { Text("اطمینان از دریافت اعلان‌ها", style = MaterialTheme.typography.titleMedium) },
        text = {
            val context = LocalContext.current
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "برای این‌که اعلان‌ها حتی وقتی اپ بسته است بیایند، گوشی باید اجازه دهد ایلیا گاه‌به‌گاه " +
                        "(هر چند ساعت یک‌بار) در پس‌زمینه به سایت دفتر سر بزند. مصرف باتری بسیار کم است.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Step(
                    done = BackgroundHelp.batteryUnrestricted(context),
                    title = "۱. برداشتن محدودیت باتری",
                    description = "پس از زدن دکمه، در پنجره‌ی باز شده «اجازه دادن» را بزنید.",
                    buttonLabel = "برداشتن محدودیت باتری",
                    onClick = { BackgroundHelp.requestBatteryUnrestricted(context) },
                )
                // A null brand leaves out the autostart step, which leaves the battery step as the
                // only one.
                val brand = BackgroundHelp.autostartBrand()
                if (brand != null) {
                    Step(
                        done = false,
                        title = "۲. روشن کردن «اجرای خودکار» در گوشی $brand",
                        description = "در صفحه‌ای که باز می‌شود، گزینه‌ی «اجرای خودکار» (Autostart) برای ایلیا را روشن کنید.",
                        buttonLabel = "باز کردن تنظیمات اجرای خودکار",
                        onClick = { BackgroundHelp.openAutostart(context) },
                    )
                }
            }
        },
    )
}

/**
 * True when battery use is still restricted, or when an autostart brand exists and the user has
 * not confirmed autostart. Example: battery unrestricted and brand null gives false; battery
 * unrestricted, brand present and autostartDone false gives true.
 */
private fun needsBackgroundHelp(context: Context): Boolean =
    !BackgroundHelp.batteryUnrestricted(context) ||
        (BackgroundHelp.autostartBrand() != null && !AppGraph.settings.autostartDone)
