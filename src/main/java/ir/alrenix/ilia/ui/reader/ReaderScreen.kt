/*
 * Shows a book's pages in a swipeable reader and blocks screenshots while it is on screen.
 * ReaderScreen opens a session through a PageSource, with a retry on ApiException, and then hands
 * it to Reader. Reader builds a HorizontalPager of Page items, plus one closing SampleEnd page
 * when the session is not full, and adds top and bottom bars that a tap shows or hides. Each Page
 * loads its bitmap from the same PageSource that Reader uses for prefetching, handles double-tap
 * and pinch zoom, and reports its zoom state so the pager can stop swiping. Page numbers are
 * 1-based everywhere except pager indices, which are 0-based.
 */
package ir.alrenix.ilia.ui.reader

import android.app.Activity
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.data.ApiException
import ir.alrenix.ilia.data.ReaderSession
import ir.alrenix.ilia.ui.common.ErrorState
import ir.alrenix.ilia.ui.common.GoldButton
import ir.alrenix.ilia.ui.common.OutlineButton
import ir.alrenix.ilia.ui.theme.Ilia
import ir.alrenix.ilia.util.fa
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Entry point of the reader: secures the window, owns the PageSource for this book, and shows a
 * spinner, an error with retry, or the reader once a session exists.
 */
@Composable
fun ReaderScreen(
    bookId: String,
    onBack: () -> Unit,
    onBuy: () -> Unit,
) {
    // Block screenshots and screen recording while book pages are on screen
    val activity = LocalContext.current as Activity
    // Keyed on Unit, so the flag is set once when the screen enters composition and cleared when
    // it leaves.
    DisposableEffect(Unit) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        ReaderScreenWindowDispose(activity)
    }

    BackHandler(onBack = onBack)

    // A new PageSource is made only when bookId changes, and the effect below disposes the old one
    // at that point or when the screen leaves.
    val source = remember(bookId) { PageSource(bookId) }
    DisposableEffect(source) { ReaderScreenPagesDispose(source) }

    var session by remember { mutableStateOf<ReaderSession?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var retry by remember { mutableIntStateOf(0) }

    // Restarts when the book changes or when retry is incremented from ErrorState; the old run is
    // cancelled first.
    LaunchedEffect(bookId, retry) {
        error = null
        try {
            session = source.open()
        } catch (e: CancellationException) {
            // Rethrown so that cancellation ends the coroutine instead of being caught and treated
            // as a load failure.
            throw e
        } catch (e: ApiException) {
            error = e.message
        }
    }

    Box(Modifier.fillMaxSize().background(Color(0xFF1B1B1B))) {
        when {
            // A session takes precedence, so a leftover error is ignored once opening succeeds.
            session != null -> Reader(session!!, source, bookId, onBack, onBuy)
            error != null -> Column(Modifier.statusBarsPadding()) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.White)
                }
                ErrorState(error!!, { retry++ })
            }
            else -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = Ilia.colors.gold)
        }
    }
}

/**
 * Hosts the pager, the chrome bars and the bookmark dialog for an opened session, and drives
 * progress saving and prefetching from the pager's settled page.
 */
@Composable
private fun Reader(
    session: ReaderSession,
    source: PageSource,
    bookId: String,
    onBack: () -> Unit,
    onBuy: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // A sample edition gets one extra page that announces its end
    val pageCount = session.allowedPages + if (!session.full) 1 else 0
    // lastPage is 1-based and is clamped to readable pages, so the reader never opens on the
    // sample-end page: with allowedPages 10, lastPage 0 gives index 0 and lastPage 50 gives index
    // 9.
    val pagerState = rememberPagerState(initialPage = (session.lastPage - 1).coerceIn(0, session.allowedPages - 1)) {
        pageCount
    }
    var chromeVisible by remember { mutableStateOf(true) }
    var zoomed by remember { mutableStateOf(false) }
    // Bookmarks start from the session; the top bar changes this list and saves each change.
    val marks = remember { mutableStateListOf<Int>().apply { addAll(session.bookmarks) } }
    val marksOpen = remember { mutableStateOf(false) }
    var showMarks by marksOpen
    // 1-based page shown in the counter and used for bookmarking.
    val current = pagerState.currentPage + 1

    // Save progress once the reader has stayed on a readable page for a moment
    LaunchedEffect(pagerState.settledPage) {
        // The sample-end page (index allowedPages) gives page allowedPages + 1 and is skipped.
        val page = pagerState.settledPage + 1
        if (page > session.allowedPages) return@LaunchedEffect
        // A new settled page cancels this effect during the delay, so only pages kept for 1.5 s
        // are saved; save failures are swallowed.
        delay(1500)
        runCatching { AppGraph.api.saveProgress(bookId, page) }
    }

    // Pre-fetch the page in front of and just behind the cursor
    LaunchedEffect(pagerState.settledPage) {
        // settledPage is 0-based, so settledPage + 2 is the next page and settledPage is the
        // previous page in 1-based terms: settled index 4 (page 5) prefetches pages 6 and 4. The
        // range check drops page 0 and the sample-end page.
        for (page in listOf(pagerState.settledPage + 2, pagerState.settledPage)) {
            if (page in 1..session.allowedPages) {
                // Each load runs in its own child coroutine so both pages load at once, and both
                // are cancelled when the settled page changes; errors are ignored because Page
                // retries on its own.
                launch { preloadPage(source, page) }
            }
        }
    }

    Box(Modifier.fillMaxSize()) {
        // Swiping is disabled while the current page is zoomed, so drags pan the page instead of
        // turning it.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            userScrollEnabled = !zoomed,
            key = { it },
        ) { index ->
            if (index >= session.allowedPages) {
                SampleEnd(session, onBuy)
            } else {
                // The page size may be missing (getOrNull), in which case Page falls back to a
                // fixed aspect ratio.
                Page(
                    index + 1,
                    session.sizes.getOrNull(index),
                    source,
                    index == pagerState.currentPage,
                    onTap = { chromeVisible = !chromeVisible },
                    onZoom = { zoomed = it },
                )
            }
        }

        // Top bar: back, title, bookmark toggle and bookmark list
        AnimatedVisibility(
            visible = chromeVisible,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // The bookmark toggle updates the shared list right away and saves the change.
            ReaderTopBar(onBack, session, current, marks, bookId, scope, onOpenMarks = { showMarks = true })
        }

        // Bottom bar: page label and slider
        AnimatedVisibility(
            visible = chromeVisible,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn(),
            exit = fadeOut(),
            content = ReaderSliderContent(current, session, scope, pagerState),
        )
    }

    if (showMarks) {
        AlertDialog(
            onDismissRequest = { showMarks = false },
            confirmButton = {
                TextButton(onClick = { showMarks = false }) { Text("بستن") }
            },
            title = { Text("نشانه\u200cها") },
            text = {
                if (marks.isEmpty()) {
                    Text("هنوز صفحه\u200cای را نشانه نگذاشته\u200cاید. با دکمه نشانه بالای صفحه، صفحه فعلی را نشانه بگذارید.")
                } else {
                    LazyColumn {
                        // Sorting builds a sorted copy for display only; the stored list keeps
                        // toggle order.
                        val sorted = marks.sorted()
                        items(sorted.size, ReaderItemsKey({ it!! }, sorted),
                            ReaderItemsContentType(ReaderItemsNullContentType, sorted),
                            ReaderItemContent(sorted, scope, pagerState, marksOpen))
                    }
                }
            },
        )
    }
}

/**
 * One page: loads its bitmap, shows loading or an error with retry, and applies zoom and pan
 * through a graphics layer so layout does not change.
 */
@Composable
private fun Page(
    page: Int,
    size: List<Int>?,
    source: PageSource,
    active: Boolean,
    onTap: () -> Unit,
    onZoom: (Boolean) -> Unit,
) {
    // Seed from the in-memory cache so previously-decoded pages show without a spinner
    var bitmap by remember(page) { mutableStateOf(source.cached(page)) }
    // Keyed on page so that state from another page is not reused when the pager recycles a slot.
    var error by remember(page) { mutableStateOf<String?>(null) }
    var retry by remember(page) { mutableIntStateOf(0) }

    // Pages found in the cache skip loading; retry++ reruns the load after an error.
    LaunchedEffect(page, retry) {
        if (bitmap != null) return@LaunchedEffect
        error = null
        try {
            bitmap = source.load(page)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            error = e.message
        }
    }

    // Zoom state is per page and starts unzoomed.
    val scaleState = remember(page) { mutableFloatStateOf(1f) }
    val offsetState = remember(page) { mutableStateOf(Offset.Zero) }
    val boxState = remember { mutableStateOf(IntSize.Zero) }
    var scale by scaleState
    var offset by offsetState
    var box by boxState

    // Reset the zoom when the page is swiped away
    LaunchedEffect(active) {
        // Inactive pages are neighbours the pager keeps composed, so their zoom is cleared once
        // they are swiped away.
        if (!active) {
            scale = 1f
            offset = Offset.Zero
        }
    }
    // Runs when the scale crosses 1 and when the page becomes the active one, so a page reached by
    // a jump also reports its (reset) zoom; only the active page reports, so off-screen pages do
    // not change the pager's swipe state.
    LaunchedEffect(scale > 1f, active) {
        if (active) onZoom(scale > 1f)
    }

    // Width divided by height, used only for a two-element size with positive parts, for example
    // [600, 800] gives 0.75; otherwise the fixed fallback is used.
    val aspect = size
        ?.takeIf { it.size == 2 && it[0] > 0 && it[1] > 0 }
        ?.let { it[0] / it[1].toFloat() }
        ?: 0.708278f

    // Keep the zoomed page from being panned past its edges
    fun clamp(o: Offset, s: Float): Offset = clampPageOffset(boxState, o, s)

    Box(
        Modifier
            .fillMaxSize()
            .onSizeChanged { box = it }
            .pointerInput(page) {
                // onDoubleTap toggles between 1 and 2.5. Because double taps are detected here, a
                // single tap reaches onTap only after the double-tap timeout.
                detectTapGestures(
                    onDoubleTap = { tap ->
                        if (scale > 1f) {
                            scale = 1f
                            offset = Offset.Zero
                        } else {
                            scale = 2.5f
                            // The offset (centre − tap) × (2.5 − 1) keeps the tapped point under
                            // the finger. In a 1000×1600 box, a tap at (200, 800) gives (300, 0) ×
                            // 1.5 = (450, 0), which is inside the clamp.
                            offset = clamp((Offset(box.width / 2f, box.height / 2f) - tap) * 1.5f, 2.5f)
                        }
                    },
                    onTap = { onTap() },
                )
            }
            .pointerInput(page) {
                // Runs alongside the tap detector above, one gesture at a time.
                awaitEachGesture { pageZoomGesture(scaleState, offsetState, boxState) }
            },
        contentAlignment = Alignment.Center,
    ) {
        // Copied to a local because a delegated property cannot be smart-cast in the when below.
        val bmp = bitmap
        // matchHeightConstraintsFirst fits the page to the available height before the width, so
        // tall pages are not cut off; the graphics layer scales about the centre.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(aspect, matchHeightConstraintsFirst = true)
                .background(Color.White)
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                    translationX = offset.x
                    translationY = offset.y
                },
            contentAlignment = Alignment.Center,
        ) {
            when {
                bmp != null -> Image(
                    bitmap = bmp,
                    contentDescription = "صفحه ${page.fa()}",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
                error != null -> Column(
                    Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(error!!, color = Color.DarkGray, textAlign = TextAlign.Center)
                    // Incrementing retry reruns the load effect above for this page.
                    OutlineButton("تلاش دوباره", onClick = { retry++ })
                }
                else -> CircularProgressIndicator(Modifier.size(36.dp), color = Ilia.colors.gold)
            }
        }
    }
}

/**
 * The extra last page of a sample edition: it says the sample has ended, gives the book's full
 * page count and title, and calls onBuy from its button.
 */
@Composable
private fun SampleEnd(session: ReaderSession, onBuy: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Outlined.Lock, null, modifier = Modifier.size(56.dp), tint = Ilia.colors.gold)
        Text("پایان صفحات نمونه", color = Color.White, style = MaterialTheme.typography.titleLarge)
        Text(
            "برای خواندن همه ${session.pageCount.fa()} صفحه «${session.book.title}»، نسخه دیجیتال را تهیه کنید؛ دسترسی آن دائمی است.",
            color = Color(0xFFCCCCCC),
            textAlign = TextAlign.Center,
        )
        GoldButton("تهیه نسخه کامل", onClick = onBuy)
    }
}
