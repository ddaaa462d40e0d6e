/*
 * Stops the wrapped preview when a DisposableEffect that returns this result is disposed.
 */
package ir.alrenix.ilia.ui.calendar

import androidx.compose.runtime.DisposableEffectResult

internal class PreviewDisposable(private val preview: Preview) : DisposableEffectResult {
    override fun dispose() {
        preview.stop()
    }
}
