/*
 * Clears the secure flag on the activity window when its disposable effect ends, so screenshots
 * become possible again.
 */
package ir.alrenix.ilia.ui.reader

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class ReaderScreenWindowDispose(
    private val activity: Activity,
) : DisposableEffectResult {
    override fun dispose() {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
