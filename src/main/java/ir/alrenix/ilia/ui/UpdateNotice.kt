/*
 * Offers app updates in two places: a dialog that appears by itself and a card that checks when
 * first shown and on request. Both fetch the latest release from AppGraph.api and treat it as an
 * upgrade only when its versionCode is above the installed one and it has a non-blank url. Both
 * then pass the release to UpdateAction, which draws whatever AppUpdater.state currently holds and
 * sends button presses to AppUpdater.start, openInstallPermission or openUrl. The dialog skips
 * releases recorded in AppGraph.settings.dismissedRelease unless minSupportedCode makes them
 * mandatory.
 */
package ir.alrenix.ilia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.BuildConfig
import ir.alrenix.ilia.data.AppRelease
import ir.alrenix.ilia.ui.common.GoldButton
import ir.alrenix.ilia.ui.common.IliaCard
import ir.alrenix.ilia.ui.common.OutlineButton
import ir.alrenix.ilia.ui.common.openUrl
import ir.alrenix.ilia.ui.theme.Ilia
import ir.alrenix.ilia.update.AppUpdater
import ir.alrenix.ilia.util.fa

// The version comparison happens locally against the installed version code (15).
// `minSupportedCode` distinguishes "update" from "mandatory".
// UpdateCard offers a manual re-check with its button.

/** Update dialog shown when a newer release exists. Informational;
 *  downloading/installing only happens when the user presses the button. */
@Composable
fun UpdateNotice(enabled: Boolean) {
    // Null means no dialog, so the dismiss paths hide the dialog simply by clearing this value.
    val release = remember { mutableStateOf<AppRelease?>(null) }

    // Keyed on enabled, so the check runs each time enabled becomes true and is cancelled if it
    // changes; turning enabled false does not clear a release that is already shown.
    LaunchedEffect(enabled) {
        if (!enabled) return@LaunchedEffect
        // Remove leftover update files before checking.
        AppUpdater.cleanup(AppGraph.context)
        // Any exception from the fetch becomes null and ends the effect, so a failed check shows
        // the user nothing.
        val latest = runCatching { AppGraph.api.latestRelease() }.getOrNull()
            ?: return@LaunchedEffect
        // The release needs download info and must be a genuine upgrade; otherwise stay silent.
        if (latest.versionCode <= BuildConfig.VERSION_CODE || latest.url.isNullOrBlank()) return@LaunchedEffect
        // The mandatory version always shows; the update can be dismissed once per version.
        val mandatory = BuildConfig.VERSION_CODE < latest.minSupportedCode
        // Example: latest versionCode 17 with minSupportedCode 16 gives 15 < 16, so it is
        // mandatory and shown even if dismissedRelease is 17; with minSupportedCode 15 it is shown
        // only while dismissedRelease differs from 17.
        if (mandatory || AppGraph.settings.dismissedRelease != latest.versionCode) {
            release.value = latest
        }
    }

    // Returning early emits no UI, so nothing appears until the effect fills release.
    val r = release.value ?: return
    // Recomputed from the stored release with the same strict comparison as in the effect.
    val mandatory = BuildConfig.VERSION_CODE < r.minSupportedCode

    // For a mandatory release the confirmButton slot is empty, so the update button inside the
    // text slot is the only action.
    AlertDialog(
        onDismissRequest = {
            // Mandatory version is not dismissible; otherwise it is remembered.
            if (!mandatory) {
                // Only this versionCode is stored, so a later release with a higher code is
                // offered again.
                AppGraph.settings.dismissedRelease = r.versionCode
                release.value = null
            }
        },
        confirmButton = {
            if (!mandatory) {
                // Does the same as onDismissRequest, giving the user an explicit way to decline.
                TextButton(onClick = {
                    AppGraph.settings.dismissedRelease = r.versionCode
                    release.value = null
                }) { Text("فعلاً نه") }
            }
        },
        icon = {
            Icon(
                Icons.Outlined.SystemUpdate,
                contentDescription = null,
                tint = Ilia.colors.gold,
            )
        },
        title = { Text("نسخه جدید ایلیا (${r.versionName.fa()})") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    if (mandatory)
                        "این نسخه از اپ دیگر پشتیبانی نمی‌شود؛ لطفاً برای ادامه استفاده، اپ را به‌روزرسانی کنید."
                    else
                        "نسخه تازه‌ای از اپلیکیشن ایلیا منتشر شده است. به‌روزرسانی از همین‌جا انجام می‌شود.",
                    color = Ilia.colors.text,
                )
                // Both sit inside the scrolling column capped at 420dp, so a long changelog can
                // push the update action out of view until the user scrolls.
                Changelog(r)
                UpdateAction(r)
            }
        },
        // Mandatory: no dismiss by back press or outside click.
        properties = DialogProperties(
            dismissOnBackPress = !mandatory,
            dismissOnClickOutside = !mandatory,
        ),
    )
}

@Composable
private fun Changelog(release: AppRelease) {
    // A null, empty or whitespace-only changelog emits nothing, not even the heading.
    val log = release.changelog?.takeIf { it.isNotBlank() } ?: return
    Text(text = "تازه‌های این نسخه:", style = MaterialTheme.typography.titleSmall, color = Ilia.colors.gold)
    Text(text = log, style = MaterialTheme.typography.bodySmall, color = Ilia.colors.muted)
}

/** Update action based on AppUpdater state; used in both the dialog and the card. */
@Composable
fun UpdateAction(r: AppRelease) {
    val context = LocalContext.current
    // The state lives in AppUpdater, so the dialog and the card show the same progress if both are
    // composed.
    val state = AppUpdater.state.collectAsStateWithLifecycle().value

    // On return to foreground: install on its own once permission is granted;
    // and if an install installed nothing (cancelled), drop the stale state.
    LifecycleResumeEffect(Unit) {
        AppUpdater.resumeIfPermitted(context)
        // Reads AppUpdater.state.value directly rather than the collected state, so the check uses
        // the value at the moment of resume.
        if (AppUpdater.state.value is AppUpdater.State.Installing) AppUpdater.reset()
        // Nothing needs undoing on pause, but LifecycleResumeEffect requires this block.
        onPauseOrDispose { }
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when (state) {
            is AppUpdater.State.Downloading -> {
                // Progress is a fraction: 0.37 becomes 37 and is shown through fa(); a negative
                // value drops the percentage.
                Text(
                    text = if (state.progress >= 0f)
                        "در حال دریافت نسخه جدید… ${(state.progress * 100).toInt().toString().fa()}٪"
                    else "در حال دریافت نسخه جدید…",
                    color = Ilia.colors.text,
                    style = MaterialTheme.typography.bodySmall,
                )
                // A negative progress selects the indeterminate indicator instead of a determinate
                // one.
                if (state.progress >= 0f) {
                    LinearProgressIndicator(
                        progress = { state.progress },
                        modifier = Modifier.fillMaxWidth(),
                        color = Ilia.colors.gold,
                        trackColor = Ilia.colors.line,
                    )
                } else {
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth(),
                        color = Ilia.colors.gold,
                        trackColor = Ilia.colors.line,
                    )
                }
            }

            // After the user returns from the permission screen, the resume effect above calls
            // resumeIfPermitted.
            AppUpdater.State.NeedsPermission -> {
                Text(
                    "فقط بار اول: اندروید باید اجازه دهد ایلیا نسخه جدید خودش را نصب کند. " +
                        "در صفحه‌ای که باز می‌شود «اجازه از این منبع» (Allow from this source) " +
                        "را روشن کنید و برگردید.",
                    color = Ilia.colors.text,
                    style = MaterialTheme.typography.bodySmall,
                )
                GoldButton(
                    "دادن اجازه نصب",
                    onClick = { AppUpdater.openInstallPermission(context) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // No button is offered here; returning to the app while still Installing triggers
            // reset in the resume effect.
            AppUpdater.State.Installing -> {
                Text(
                    "صفحه نصب اندروید باز شد؛ «به‌روزرسانی» (Update) را بزنید.",
                    color = Ilia.colors.text,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            is AppUpdater.State.Failed -> {
                // Shows the message carried by the Failed state in the live colour.
                Text(state.message, color = Ilia.colors.live, style = MaterialTheme.typography.bodySmall)
                GoldButton(
                    "تلاش دوباره",
                    onClick = { AppUpdater.start(context, r) },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The !! relies on callers passing only releases with a non-blank url, which both
                // UpdateNotice and UpdateCard check first.
                TextButton(onClick = { openUrl(context, r.url!!) }) {
                    Text("دانلود دستی از سایت")
                }
            }

            AppUpdater.State.Idle -> {
                GoldButton(
                    "به‌روزرسانی",
                    onClick = { AppUpdater.start(context, r) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/** Update check card; checks on first composition and again when the button is pressed. */
@Composable
fun UpdateCard(modifier: Modifier = Modifier) {
    // The counter exists only to change the LaunchedEffect key; each press of the re-check button
    // increments it and restarts the fetch.
    var check by remember { mutableIntStateOf(0) }
    // Starts true so the first frame shows the checking message rather than the up-to-date one.
    val loading = remember { mutableStateOf(true) }
    val failed = remember { mutableStateOf(false) }
    val release = remember { mutableStateOf<AppRelease?>(null) }

    LaunchedEffect(check) {
        loading.value = true
        val result = runCatching { AppGraph.api.latestRelease() }
        // On failure release also becomes null, so the else branch is shown and failed picks its
        // message and colour.
        failed.value = result.isFailure
        release.value = result.getOrNull()
        loading.value = false
    }

    val r = release.value
    // The same upgrade rule as the dialog, but without dismissedRelease or the mandatory check, so
    // a dismissed release still shows here. Example: versionCode 16 with a blank url is not
    // available and shows the up-to-date message.
    val available = r != null && r.versionCode > BuildConfig.VERSION_CODE && !r.url.isNullOrBlank()

    IliaCard(modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.SystemUpdate, contentDescription = null, tint = Ilia.colors.gold)
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    Text("به‌روزرسانی اپ", style = MaterialTheme.typography.titleSmall, color = Ilia.colors.gold)
                    // substringBefore keeps the text before the first dash; with no dash the whole
                    // version string is shown.
                    Text(
                        "نسخه نصب‌شده: ${BuildConfig.VERSION_NAME.substringBefore('-').fa()}",
                        style = MaterialTheme.typography.bodySmall,
                        color = Ilia.colors.muted,
                    )
                }
            }

            when {
                // Checked first, so while a re-check runs the previous result stays hidden.
                loading.value ->
                    Text("در حال بررسی نسخه جدید…", style = MaterialTheme.typography.bodySmall, color = Ilia.colors.muted)

                available -> {
                    Text(
                        "نسخه جدید ${r!!.versionName.fa()} آماده نصب است.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = Ilia.colors.text,
                    )
                    Changelog(r)
                    UpdateAction(r)
                }

                else -> {
                    Text(
                        if (failed.value) "بررسی نسخه جدید انجام نشد؛ اتصال اینترنت را بررسی کنید."
                        else "شما آخرین نسخه ایلیا را دارید.",
                        style = MaterialTheme.typography.bodySmall,
                        color = if (failed.value) Ilia.colors.live else Ilia.colors.ok,
                    )
                    // Re-checking is offered only here; once a release is available the card shows
                    // the update action instead.
                    OutlineButton("بررسی دوباره", onClick = { check++ })
                }
            }
        }
    }
}
