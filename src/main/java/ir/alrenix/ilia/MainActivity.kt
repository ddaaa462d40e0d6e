/*
 * Hosts the single Compose UI with a forced right-to-left layout, owns the WebView tabs, and
 * forwards accepted deep links to AppGraph.links. The tabs' media callback starts the keep-alive
 * service with the playing title or stops it. The service's stop request pauses all tab media.
 * onDestroy clears that hook before destroying the tabs. The theme setting drives both the WebView
 * theme and the system bar icon style.
 */
package ir.alrenix.ilia

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ir.alrenix.ilia.ui.AppRoot
import ir.alrenix.ilia.ui.theme.IliaTheme
import ir.alrenix.ilia.web.MediaKeepAliveService
import ir.alrenix.ilia.web.WebTabs

class MainActivity : ComponentActivity() {

    lateinit var web: WebTabs
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        web = WebTabs(this)
        // Keep the background-playback service in sync with the WebView's media state.
        web.onMediaChanged = {
            val playing = web.anyMediaPlaying()
            web.setMediaActive(playing)
            if (playing) {
                MediaKeepAliveService.start(this, web.playingTitle())
            } else {
                MediaKeepAliveService.stop(this)
            }
        }

        // When the keep-alive service asks to stop, pause all WebView media.
        MediaKeepAliveService.onStopRequested = { web.pauseAllMedia() }

        // Only on a fresh start, because after recreation the intent is the one already handled.
        // Later links arrive through onNewIntent.
        if (savedInstanceState == null) handleLink(intent)

        enableEdgeToEdge()
        setContent {
            val themeMode by AppGraph.settings.theme.collectAsStateWithLifecycle()
            // Any value other than "dark" or "light" follows the device's night mode.
            val dark = when (themeMode) {
                "dark" -> true
                "light" -> false
                else -> isSystemInDarkTheme()
            }
            // Keyed on dark, so applyTheme runs on the first composition and again only when the
            // resolved theme flips.
            remember(dark) {
                web.applyTheme(if (dark) "dark" else "light")
            }
            // Keep the status/nav bars' icons in sync with the chosen theme.
            LaunchedEffect(dark) {
                // Transparent scrims let content draw behind the bars. The dark style gives light
                // icons and the light style gives dark icons.
                val style = if (dark) {
                    SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
                } else {
                    SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT)
                }
                enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
            }
            IliaTheme(themeMode = themeMode) {
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                    AppRoot(web = web)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleLink(intent)
    }

    private fun handleLink(intent: Intent?) {
        val data = intent?.data ?: return
        val ok =
            (data.scheme == "ilia" && data.host == "payment") ||
            (data.scheme == "ilia-app" &&
                (data.host == "open" || data.host == "qa" || data.host == "update" || data.host == "calendar"))
        if (ok) AppGraph.links.value = data
    }

    override fun onDestroy() {
        // Detach from the media service, stop it and release the WebView tabs.
        MediaKeepAliveService.onStopRequested = {}
        MediaKeepAliveService.stop(this)
        web.destroy()
        super.onDestroy()
    }
}
