/*
 * Shows the signed-in user's purchased books as a scrollable list of cards, or a login prompt when
 * no user is set. The screen watches the token store's user; once a user exists it loads the
 * library from the API and hands the loaded list to LibraryRow. LibraryRow turns each entry's
 * source, expiry and reading progress into label text. It opens the reader only for books whose
 * pages are available.
 */
package ir.alrenix.ilia.ui.library

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.data.LibraryItem
import ir.alrenix.ilia.ui.common.EmptyState
import ir.alrenix.ilia.ui.common.GoldButton
import ir.alrenix.ilia.ui.common.IliaCard
import ir.alrenix.ilia.ui.common.IliaTopBar
import ir.alrenix.ilia.ui.common.Loadable
import ir.alrenix.ilia.ui.common.NetImage
import ir.alrenix.ilia.ui.common.rememberLoad
import ir.alrenix.ilia.ui.theme.Ilia
import ir.alrenix.ilia.util.fa

/** The signed-in user's library; guests are asked to log in first. */
@Composable
fun MyLibraryScreen(onLogin: () -> Unit, onRead: (String) -> Unit = {}) {
    // Lifecycle-aware collection, so sign-in and sign-out recompose the screen; a null value
    // selects the guest branch.
    val user by AppGraph.tokens.user.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        IliaTopBar("کتابخانه")
        // Guests never reach the load below, so no library request is made without a user.
        if (user == null) {
            Column(
                Modifier.fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A null content description leaves the icon decorative for accessibility.
                Icon(Icons.AutoMirrored.Outlined.MenuBook, null,
                    Modifier.width(56.dp).aspectRatio(1f), tint = Ilia.colors.gold)
                Text("کتاب‌هایی که خریداری می‌کنید این‌جا قرار می‌گیرند. برای دیدن " +
                    "کتابخانه خود وارد حساب شوید.",
                    color = Ilia.colors.muted, textAlign = TextAlign.Center)
                GoldButton("ورود به حساب", onClick = onLogin)
            }
        } else {
            // Reload whenever the signed-in user changes.
            val items = rememberLoad(user?.id) { AppGraph.api.myLibrary() }
            // Loadable hands the lambda the loaded list; an empty list gets a message instead of
            // an empty LazyColumn.
            Loadable(items) { list ->
                if (list.isEmpty()) {
                    EmptyState("هنوز کتابی در کتابخانه شما نیست.\n" +
                        "کتاب‌های دیجیتال را از بخش «تألیفات» تهیه کنید.")
                } else {
                    LazyColumn(contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Compose requires lazy keys to be unique, so the list must not contain
                        // the same book id twice.
                        items(list, key = { it.book.id }) { item -> LibraryRow(item, onRead) }
                    }
                }
            }
        }
    }
}

/**
 * Builds one library card: a cover image, then title, optional subtitle, an access line and a
 * reading-status line.
 */
@Composable
private fun LibraryRow(item: LibraryItem, onRead: (String) -> Unit) {
    val book = item.book
    // A page count of zero or less means the reader has no pages yet; that controls both the click
    // and the status text.
    val ready = item.pageCount > 0
    IliaCard(Modifier.fillMaxWidth(),
        onClick = if (ready) ({ onRead(book.id) }) else null) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            val cover = RoundedCornerShape(8.dp)
            NetImage(book.cover,
                Modifier.width(78.dp).aspectRatio(0.71428573f).clip(cover).border(1.dp, Ilia.colors.line, cover))
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(book.title, style = MaterialTheme.typography.titleSmall)
                if (book.subtitle.isNotBlank()) {
                    Text(book.subtitle, color = Ilia.colors.muted,
                        style = MaterialTheme.typography.bodySmall)
                }
                // Only "gift" and "admin" get their own labels; any other source value falls to
                // the purchased label.
                val via = when (item.source) {
                    "gift" -> "هدیه"; "admin" -> "دسترسی ویژه"; else -> "خریداری‌شده"
                }
                // A null expiry reads as permanent access. Otherwise only the first ten characters
                // are shown, which is the date part of a timestamp in year-month-day form; a
                // shorter string is shown whole.
                val exp = if (item.expiresAt == null) "دائمی" else "تا ${item.expiresAt.take(10)}"
                Text("$via · $exp", color = Ilia.colors.gold,
                    style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(4.dp))
                // A lastPage of null or 1 gives the start wording. For example, a lastPage of 5
                // with 120 pages gives "resume from page 5 of 120", with both numbers passed
                // through fa.
                if (ready) {
                    // Resume wording only when there is genuine progress past the cover.
                    val resume = item.lastPage?.takeIf { it > 1 }?.let {
                        "ادامه مطالعه از صفحه ${fa(it)} از ${fa(item.pageCount)}"
                    } ?: "شروع مطالعه · ${fa(item.pageCount)} صفحه"
                    Text(resume, color = Ilia.colors.gold2, style = MaterialTheme.typography.bodySmall)
                } else {
                    // Shown instead of progress while the book has no pages; the card stays
                    // unclickable.
                    Text("صفحه‌های این کتاب به‌زودی در کتاب‌خوان آماده می‌شود.",
                        color = Ilia.colors.faint, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
