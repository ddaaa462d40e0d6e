/*
 * Builds the row lambda for a lazy list of marked pages, where items holds one-based page numbers.
 * Each row shows its number through fa. When tapped, it closes the list through the shared flag
 * and then launches a pager scroll in the caller's scope.
 */
package ir.alrenix.ilia.ui.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.alrenix.ilia.util.fa
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Row of the marked pages list; a click hides the list and jumps to that page
@Suppress("FunctionName")
internal fun ReaderItemContent(
    items: List<Int>,
    scope: CoroutineScope,
    pager: PagerState,
    showMarks: MutableState<Boolean>,
): @Composable LazyItemScope.(Int) -> Unit = { idx ->
    val item = items[idx]

    Text(
        text = "صفحه " + fa(item),
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                onClick = {
                    showMarks.value = false
                    scope.launch {
                        // Pages are one-based and pager indices zero-based, so page 7 scrolls to
                        // index 6.
                        pager.scrollToPage(item - 1)
                    }
                }
            )
            .padding(vertical = 12.dp)
    )
}
