/*
 * Shows one switch row for the sessionsAll setting held in AppGraph.personal. Changes are saved
 * through setSessionsAll, and turning the switch on also requests notification permission with the
 * "sessions" tag.
 */
package ir.alrenix.ilia.ui.calendar

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import ir.alrenix.ilia.AppGraph

@Composable
internal fun AzanSettingsSessionsLine(context: Context, notifLauncher: ManagedActivityResultLauncher<String, Boolean>) {
    // The flow is collected with lifecycle awareness, so it is only observed while the lifecycle
    // is at least STARTED.
    val sessionsAll by AppGraph.personal.sessionsAll.collectAsStateWithLifecycle()
    SetLine(
        "یادآوری همه جلسات",
        "یک روز قبل از هر جلسه خبر بدهد",
        {
            BoolSwitch(sessionsAll, { AppGraph.personal.setSessionsAll(it) }, onEnabled = {
                Perms.ensureNotifications(
                    context,
                    notifLauncher,
                    "sessions"
                )
            })
        },
    )
}
