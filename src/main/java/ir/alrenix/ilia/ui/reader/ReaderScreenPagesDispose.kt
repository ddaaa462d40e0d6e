/*
 * Closes the page source when its disposable effect leaves the composition.
 */
package ir.alrenix.ilia.ui.reader

import androidx.compose.runtime.DisposableEffectResult

internal class ReaderScreenPagesDispose(
    private val pages: PageSource,
) : DisposableEffectResult {
    override fun dispose() {
        pages.close()
    }
}
