/*
 * Full-screen azan shown over the lock screen while AzanService plays. It draws AzanScreen from
 * AzanService.state, turns the screen on and keeps it on, lets a volume key stop the azan while
 * volumeKeyStops is on, and closes itself once there is no azan to show.
 */
package ir.alrenix.ilia.ui.azan

import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.calendar.AzanService
import ir.alrenix.ilia.calendar.Days
import ir.alrenix.ilia.calendar.IliaWidgets
import ir.alrenix.ilia.calendar.Jalali
import ir.alrenix.ilia.util.fa
import java.util.Calendar

/** صفحهٔ تمام‌صفحهٔ اذان. */
class AzanActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true) }
        else @Suppress("DEPRECATION") window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            val now by AzanService.state.collectAsStateWithLifecycle()
            val n = now
            LaunchedEffect(n == null) { if (n == null) finish() }
            if (n != null) CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                val today = Days.today()
                val j = Jalali.of(today)
                val t = Calendar.getInstance().apply { timeInMillis = n.at }
                AzanScreen(
                    key = n.key,
                    subtitle = "به افق ${AppGraph.prayer.value.city.name}\n${IliaWidgets.WD[Days.weekday(today)]} ${fa(j.d)} ${Jalali.MONTHS[j.m - 1]} ${fa(j.y)}",
                    clock = fa("%02d:%02d".format(t.get(Calendar.HOUR_OF_DAY), t.get(Calendar.MINUTE))),
                    muezzin = n.muezzin, line = n.line, progress = n.progress,
                    playing = n.playing, muted = n.muted,
                    onStop = { AzanService.stop(this) },
                    onMute = { AzanService.mute(this) },
                    onClose = { AzanService.state.value = null; finish() },
                )
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val volumeKey = keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
        if (volumeKey && AzanService.state.value?.playing == true && AppGraph.prayer.value.volumeKeyStops) {
            AzanService.stop(this); return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
