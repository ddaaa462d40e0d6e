/*
 * Draws the reader's top bar over the status bar, with a title, a notice for sample-only sessions,
 * a bookmark toggle and a button that opens the bookmark list. The bookmark toggle changes the
 * shared marks list at once, so the UI updates straight away, and then saves the change in the
 * caller's coroutine scope.
 */
package ir.alrenix.ilia.ui.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Bookmarks
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ir.alrenix.ilia.data.ReaderSession
import ir.alrenix.ilia.ui.theme.Ilia
import ir.alrenix.ilia.util.fa
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ReaderTopBar(
    onBack: () -> Unit, session: ReaderSession,
    current: Int,
    marks: SnapshotStateList<Int>, bookId: String,
    scope: CoroutineScope,
    onOpenMarks: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color(0xE6101010))
            .statusBarsPadding()
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "بازگشت", tint = Color.White) }
        Column(Modifier.weight(1f)) {
            // The subtitle is appended only if it is not blank, so title "A" with subtitle "B"
            // shows "A — B", and with a blank subtitle it shows just "A".
            Text(
                session.book.title + session.book.subtitle.takeIf { it.isNotBlank() }?.let { " — $it" }.orEmpty(),
                color = Color.White, maxLines = 1,
                style = MaterialTheme.typography.titleSmall,
            )
            if (!session.full) {
                Text("صفحات نمونه (${session.allowedPages.fa()} صفحه)", color = Ilia.colors.gold,
                    style = MaterialTheme.typography.labelSmall)
            }
        }
        // The comparison is inclusive, so with allowedPages 10, page 10 gets the toggle and page
        // 11 does not.
        if (current <= session.allowedPages) {   // don't allow marking locked pages
            // This value is read during composition, so the click handler and toggleBookmark both get
            // the state from before the toggle.
            val marked = current in marks
            // The list is changed before the launch, so recomposition does not wait for toggleBookmark
            // to finish.
            IconButton(onClick = {
                if (marked) marks.remove(current) else marks.add(current)
                // persist asynchronously
                scope.launch { toggleBookmark(bookId, current, marked) }
            }) {
                BookmarkIcon(marked)
            }
        }
        IconButton(onClick = onOpenMarks) { Icon(Icons.Filled.Bookmarks, "نشانک‌ها", tint = Color.White) }
    }
}
