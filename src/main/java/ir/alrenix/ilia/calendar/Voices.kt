/*
 * Resolves azan voices and gets them ready to play. Bundled voices are merged with the
 * repository's hidden set, stored marks and added voices. An added voice is fetched into an
 * app-private folder before use. [file] names the download by id and hash prefix, [isReady] checks
 * it, and [playable] falls back to the first bundled voice when it is not ready. [setSource]
 * points a MediaPlayer at the raw resource or at the downloaded file, so a remote voice must
 * finish [download] first.
 */
package ir.alrenix.ilia.calendar

import android.content.Context
import android.media.MediaPlayer
import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.BuildConfig
import ir.alrenix.ilia.R
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Azan muezzin voices. Built-in voices ship in the APK (res/raw). Added (remote)
 * voices are downloaded when first needed into private storage.
 */
object Voices {
    /**
     * Order matters: the first entry is the fallback used by of() and playable().
     */
    private val BUNDLED = listOf(
        Muezzin(
            "moazzenzadeh", "رحیم مؤذن‌زاده اردبیلی", R.raw.azan_moazzenzadeh,
            marks = listOf(200, 50100, 99800, 134800, 171700, 198800, 225300, 256100, 284700)
        ),
        Muezzin(
            "mohammadpour", "عبدالحسن محمدپور", R.raw.azan_mohammadpour,
            marks = listOf(200, 34500, 67800, 103100, 135800, 163800, 188700, 215500, 229400)
        ),
        Muezzin(
            "aghati", "محمد آقاتی", R.raw.azan_aghati,
            marks = listOf(200, 44700, 78700, 112000, 146400, 161800, 181800, 213800, 230600)
        ),
        Muezzin(
            "kazemzadeh", "روح‌الله کاظم‌زاده", R.raw.azan_kazemzadeh,
            marks = listOf(2200, 55600, 99000, 140800, 181300, 204400, 226300, 259800, 282000)
        )
    )

    /**
     * Read on every call, so hidden ids, stored marks and added voices reflect the repository's
     * current state.
     */
    private fun list(): VoiceList = CalendarRepo.get(AppGraph.context).voices

    /**
     * Bundled voices that are not hidden, with their stored marks, followed by the added voices.
     * A bundled voice whose id is in [selected] stays visible even if it is hidden.
     */
    fun all(selected: Set<String> = emptySet()): List<Muezzin> {
        val l = list()
        // Stored marks replace a bundled voice's defaults through copy, while added voices are
        // appended unchanged and are never filtered by hidden.
        return BUNDLED.filter { it.id !in l.hidden || it.id in selected }
            .map { m -> l.marks[m.id]?.let { m.copy(marks = it) } ?: m } + l.added
    }

    /**
     * Bundled voices are searched first, so an added voice that reuses a bundled id is never
     * returned. Hidden is ignored here, and an unknown id yields the first bundled voice.
     */
    fun of(id: String): Muezzin {
        val l = list()
        BUNDLED.find { it.id == id }?.let {
            return l.marks[it.id]?.let { marks -> it.copy(marks = marks) } ?: it
        }
        return l.added.find { it.id == id } ?: BUNDLED.first()
    }

    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    private fun dir(c: Context) = File(c.filesDir, "azan").apply { mkdirs() }

    fun file(c: Context, m: Muezzin): File {
        // Keep only safe characters of the voice id so it cannot alter the file path.
        val safeId = m.id.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
        // The name follows the content version: id voice_1 with sha ab12cd34ef… gives
        // voice_1-ab12cd34.mp3.
        return File(dir(c), "$safeId-${m.sha.take(8)}.mp3")
    }

    /**
     * Bundled voices always count as ready; a remote one needs a regular file over 10,000 bytes.
     */
    fun isReady(c: Context, m: Muezzin) = !m.remote || file(c, m).let { it.isFile && it.length() > 10_000 }

    fun playable(c: Context, m: Muezzin) = if (isReady(c, m)) m else of(BUNDLED.first().id)

    /** MediaPlayer source for a voice (package resource for bundled, file path for added). */
    fun setSource(c: Context, mp: MediaPlayer, m: Muezzin) {
        val raw = m.raw
        // The descriptor is closed after setDataSource, which needs offset and length because raw
        // resources sit inside the package file.
        if (raw != null) c.resources.openRawResourceFd(raw)
            .use { mp.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
        else mp.setDataSource(file(c, m).path)
    }

    /**
     * Returns true when the voice is ready to use. No-op for bundled voices. Lazily fetches
     * and verifies an added voice on first need; returns false if the fetch fails.
     */
    suspend fun download(c: Context, m: Muezzin, progress: (Float) -> Unit = {}): Boolean =
        withContext(Dispatchers.IO) {
            if (isReady(c, m)) return@withContext true
            val dst = file(c, m)
            // Bytes go to a .part sibling, so an interrupted transfer never leaves a file under
            // the final name.
            val tmp = File(dst.path + ".part")
            val url = m.url ?: return@withContext false
            try {
                http.newCall(
                    Request.Builder().url(url)
                        .header("User-Agent", "IliaApp/${BuildConfig.VERSION_NAME} (Android)").build()
                ).execute().use { resp ->
                    if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                    val body = resp.body ?: throw IOException("empty")
                    // Falls back to the declared size when the server reports no length (-1) or
                    // zero. If both are unknown, progress is never reported.
                    val len = body.contentLength().takeIf { it > 0 } ?: m.size
                    val md = MessageDigest.getInstance("SHA-256")
                    var done = 0L
                    body.byteStream().use { inp ->
                        tmp.outputStream().use { out ->
                            val b = ByteArray(32_768)
                            while (true) {
                                val n = inp.read(b)
                                if (n < 0) break
                                out.write(b, 0, n)
                                md.update(b, 0, n)
                                done += n
                                // Example: 16,384 of 65,536 bytes reports 0.25, and the clamp
                                // holds 1 if more bytes arrive than expected.
                                if (len > 0) progress((done.toFloat() / len).coerceIn(0F, 1F))
                            }
                        }
                    }
                    // The digest is checked only when a hash is declared, and it is formatted as
                    // lowercase hex, so the expected value is lowercased too.
                    if (m.sha.isNotEmpty()) {
                        val got = md.digest().joinToString("") { "%02x".format(it) }
                        if (got != m.sha.lowercase()) throw IOException("sha")
                    }
                }
                // drop any older version of this id, then activate atomically.
                val stem = dst.name.substringBeforeLast('-')
                dir(c).listFiles()?.filter { it.name.substringBeforeLast('-') == stem && it != tmp }
                    ?.forEach { it.delete() }
                // The rename's boolean becomes the function's result.
                tmp.renameTo(dst)
            } catch (e: Exception) {
                // Any failure, whether an HTTP error, a hash mismatch or an I/O error, discards
                // the partial file and returns false.
                tmp.delete()
                false
            }
        }
}
