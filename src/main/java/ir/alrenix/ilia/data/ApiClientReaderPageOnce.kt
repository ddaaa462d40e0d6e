/*
 * Fetches one book page image on the IO dispatcher and returns its raw bytes. The request sends
 * the reader token, plus a bearer access token when one is held; any reply that is not a 200
 * image, and any I/O failure, becomes an ApiException.
 */
package ir.alrenix.ilia.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request

/** Single network fetch of a page image; any reply that is not an image becomes an [ApiException]. */
internal suspend fun ApiClient.readerPageOnce(bookId: String, page: Int, readerToken: String): ByteArray {
    return withContext(Dispatchers.IO) {
        // A null from resolve is reported as status 0 with code bad_path.
        val u = base.resolve("reader/${enc(bookId)}/pages/$page")
            ?: throw ApiException(0, "bad_path", "آدرس نامعتبر", null)
        val builder = Request.Builder().url(u).get()
            .header("User-Agent", userAgent)
            .header("X-Reader-Token", readerToken)
        tokens.accessToken?.let { builder.header("Authorization", "Bearer $it") }
        try {
            http.newCall(builder.build()).execute().use { r ->
                val bytes = r.body?.bytes() ?: ByteArray(0)
                // Both checks are needed, so a 200 reply carrying JSON is still treated as an
                // error.
                if (r.code == 200 && (r.header("Content-Type") ?: "").startsWith("image/")) bytes
                else {
                    // Parse failure yields null, so the code and message fall back to defaults.
                    val payload = runCatching { ApiClient.json.parseToJsonElement(bytes.decodeToString()).jsonObject }.getOrNull()
                    throw ApiException(
                        status = r.code,
                        code = payload?.get("error")?.jsonPrimitive?.content ?: "error",
                        message = payload?.get("message")?.jsonPrimitive?.content ?: "این صفحه بارگذاری نشد.",
                    )
                }
            }
        } catch (e: IOException) {
            // ApiException is not an IOException, so errors thrown above pass through unchanged.
            throw ApiException(0, "network", "اتصال به اینترنت برقرار نیست؛ اتصال را بررسی کنید و دوباره تلاش کنید.")
        }
    }
}
