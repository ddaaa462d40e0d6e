/*
 * Fetches book pages from the reader API with a short-lived session token, decodes them into
 * RGB_565 bitmaps on a background dispatcher and keeps the six most recent in an LRU cache. load
 * checks the cache, then joins or starts a per-page fetch in the shared scope. fetch gets its
 * token from freshToken, which reopens the session under a mutex once it expires, and retries once
 * with a forced reopen on "reader_expired". close cancels the scope and with it any in-flight
 * fetches.
 */
package ir.alrenix.ilia.ui.reader

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.data.ApiException
import ir.alrenix.ilia.data.ReaderSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Opens a reader session and decodes + caches page bitmaps (RGB_565, decoded off the main thread). */
internal class PageSource(private val bookId: String) {
    /**
     * Fetches start on the main thread; only decoding moves to Dispatchers.Default.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var token: String = ""
    private var tokenUntil = 0L
    private val lock = Mutex()

    private val cache = LruCache<Int, ImageBitmap>(6)
    private val loading = HashMap<Int, Deferred<ImageBitmap>>()

    suspend fun open(): ReaderSession {
        val s = AppGraph.api.readerOpen(bookId)
        token = s.token
        // The token is treated as expired 60 s early: an expiresIn of 300 gives 240 s of use, and
        // an expiresIn under 60 expires at once.
        tokenUntil = System.currentTimeMillis() + (s.expiresIn - 60) * 1000L
        return s
    }

    /** Returns the current token, reopening the session when [force]d or expired. */
    private suspend fun freshToken(force: Boolean = false): String {
        // With the mutex, concurrent callers that hit expiry reopen the session only once, because
        // later waiters see the new tokenUntil.
        return lock.withLock {
            if (force || System.currentTimeMillis() > tokenUntil) open()
            token
        }
    }

    fun cached(page: Int): ImageBitmap? = cache[page]

    /** Returns the page bitmap, sharing an in-flight load if one exists. Retries once on an expired token. */
    suspend fun load(page: Int): ImageBitmap {
        cache[page]?.let { return it }
        val job = synchronized(loading) {
            // Check and insert are atomic, so two callers for the same page share one Deferred.
            loading.getOrPut(page) { scope.async { fetch(page) } }
        }
        return try {
            job.await()
        } finally {
            // Removed even on failure, so a failed fetch is not reused by later calls.
            synchronized(loading) { loading.remove(page) }
        }
    }

    private suspend fun fetch(page: Int): ImageBitmap {
        val bytes = try {
            AppGraph.api.readerPage(bookId, page, freshToken())
        } catch (e: ApiException) {
            // Only one retry happens; a second failure propagates.
            if (e.code == "reader_expired") AppGraph.api.readerPage(bookId, page, freshToken(force = true)) else throw e
        }
        val bmp = withContext(Dispatchers.Default) {
            val opts = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.RGB_565 }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        } ?: throw ApiException(0, "decode", "این صفحه نمایش داده نشد.")
        return bmp.asImageBitmap().also { cache.put(page, it) }
    }

    fun close() = scope.cancel()
}
