/*
 * Wraps a JSON-over-HTTP API in suspend functions. Each endpoint method builds a relative path and
 * an optional JSON body and hands them to call, which runs raw on the IO dispatcher. raw turns a
 * body that will not parse, a missing `ok: true` or an IOException into an ApiException. call
 * gives an authenticated request one retry after refresh has rotated the tokens held in the shared
 * TokenStore; refreshes run one at a time under a mutex. Login methods save the tokens, or return
 * a DeviceLimit outcome whose pending token goes back through completeLogin. Reader page images
 * skip the JSON path but follow the same refresh-and-retry rule.
 */
package ir.alrenix.ilia.data

import android.content.Context
import android.os.Build
import ir.alrenix.ilia.BuildConfig
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNamingStrategy
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Cache
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP client for the app's JSON API. Every response must carry `ok: true`,
 * and an expired access token is refreshed once before failing.
 */
class ApiClient(context: Context, private val tokens: TokenStore) {

    /**
     * The trailing slash makes resolve append relative paths under the versioned prefix. Resolving
     * "speeches/5" adds two segments after it; without the slash, standard URL resolution would
     * replace the last prefix segment instead.
     */
    private val base = (System.getProperty("ilia.api") ?: BuildConfig.API_BASE).toHttpUrl()

    /**
     * A single client serves every request here, so all calls share one connection pool. It also
     * shares one disk cache in the app cache directory, capped at 10 * 1024 * 1024 = 10,485,760
     * bytes.
     */
    private val http = OkHttpClient.Builder()
        .cache(Cache(File(context.cacheDir, "http"), 10L * 1024 * 1024))
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    // Serialises token refreshes.
    private val refreshLock = Mutex()

    /**
     * Sent on both the JSON requests and the reader page image requests.
     */
    private val userAgent = "Ilia-Android/${BuildConfig.VERSION_NAME}"

    /**
     * Attached to every login request under "device". The manufacturer-plus-model name is cut to
     * its first 100 characters.
     */
    private fun deviceInfo() = buildJsonObject {
        put("platform", "android")
        put("name", "${Build.MANUFACTURER} ${Build.MODEL}".take(100))
        put("app_version", BuildConfig.VERSION_NAME)
    }

    // ── Transport ────────────────────────────────────────────────────────

    private suspend fun raw(
        method: String,
        path: String,
        body: JsonElement?,
        auth: Boolean,
    ): JsonObject = withContext(Dispatchers.IO) {
        // resolve returns null when the path cannot form a valid URL. Status 0 marks a failure
        // that never reached the server, as the network case below does.
        val url = base.resolve(path)
            ?: throw ApiException(0, "bad_path", "آدرس نامعتبر", null)

        // A GET or DELETE without a body sends none, because OkHttp rejects a body on GET. Other
        // methods with no body, such as POST, PUT or PATCH, get an empty JSON object, since OkHttp
        // requires a body for those methods.
        val reqBody: RequestBody? = when {
            body != null -> body.toString().toRequestBody(JSON_TYPE)
            method == "GET" || method == "DELETE" -> null
            else -> "{}".toRequestBody(JSON_TYPE)
        }

        val request = Request.Builder()
            .url(url)
            .method(method, reqBody)
            .header("Accept", "application/json")
            .header("User-Agent", userAgent)
            .apply {
                // The header is added only when auth is requested and a token is stored. With auth
                // true but no token the request goes out anonymously, and a resulting 401 still
                // enters call's retry logic.
                if (auth) tokens.accessToken?.let { header("Authorization", "Bearer $it") }
            }
            .build()

        // Only network and body-reading IOExceptions are mapped to the "network" error here.
        // ApiExceptions thrown inside the block pass through unchanged.
        try {
            http.newCall(request).execute().use { response ->
                val text = response.body?.string()
                val root = runCatching { json.parseToJsonElement(text.orEmpty()).jsonObject }
                    .getOrNull()
                    // Non-JSON body (proxy error page, etc.) surfaced as a clean error.
                    ?: throw ApiException(
                        response.code, "bad_response",
                        "پاسخ سرور قابل خواندن نبود؛ کمی بعد دوباره تلاش کنید.", null,
                    )
                // Compares the primitive's text, so both JSON true and the string "true" pass. A
                // missing `ok` or any other value is treated as an error.
                val ok = root["ok"]?.jsonPrimitive?.content == "true"
                if (!ok) {
                    // The error code falls back to "error" when absent. The whole parsed root is
                    // kept as the exception body so callers such as login can read extra fields
                    // like devices and pending_token.
                    val code = root["error"]?.jsonPrimitive?.content ?: "error"
                    val msg = root["message"]?.jsonPrimitive?.content ?: "خطایی رخ داد."
                    throw ApiException(response.code, code, msg, root)
                }
                root
            }
        } catch (e: IOException) {
            throw ApiException(0, "network", "اتصال به اینترنت برقرار نیست؛ اتصال را بررسی کنید و دوباره تلاش کنید.", null)
        }
    }

    /** Authenticated/anonymous call with one transparent token-refresh retry. */
    suspend fun call(
        method: String,
        path: String,
        body: JsonElement? = null,
        auth: Boolean = false,
    ): JsonObject {
        // Retries at most once. If the retried request fails, including with another
        // token_expired, that exception reaches the caller without a second refresh.
        return try {
            raw(method, path, body, auth)
        } catch (e: ApiException) {
            // Anonymous calls and non-401 failures are rethrown untouched.
            if (!auth || e.status != 401) throw e
            // A 401 for any reason other than expiry means the stored tokens are unusable, so they
            // are wiped before the error propagates.
            if (e.code != "token_expired") {
                tokens.clear()
                throw e
            }
            // If refresh fails the original exception is rethrown, not the refresh error; the
            // tokens stay unless refresh itself cleared them on an outright rejection.
            val refreshed = refresh()
            if (!refreshed) {
                throw e
            }
            // The retry reads the access token again from the store, so it sends the pair that
            // refresh just saved.
            raw(method, path, body, true)
        }
    }

    /** Rotates the refresh token; returns true only if a new pair was stored. */
    private suspend fun refresh(): Boolean = refreshLock.withLock {
        // Without a refresh token this returns false with no network call. Because callers wait on
        // the mutex and then read the store, a second caller queued behind a successful refresh
        // rotates the new refresh token again.
        val rt = tokens.refreshToken ?: return false
        try {
            // Sent anonymously through raw directly, so a 401 here can never recurse into another
            // refresh.
            val obj = raw("POST", "auth/refresh", buildJsonObject { put("refresh_token", rt) }, false)
            // Any missing token field is stored as an empty string rather than failing.
            tokens.updateTokens(string(obj, "access_token"), string(obj, "refresh_token"))
            true
        } catch (e: ApiException) {
            // Only an outright rejection clears the tokens. Network errors (status 0) and server
            // errors keep them, so a later request can still try to refresh.
            if (e.status == 401 || e.status == 403) tokens.clear()
            false
        }
    }

    // ── Decoding helpers ─────────────────────────────────────────────────

    /** GETs [path] and decodes either the whole response or the value under [key]. */
    suspend inline fun <reified T> get(path: String, key: String? = null, auth: Boolean = false): T {
        // Being public, inline and reified, this can only touch public or @PublishedApi members
        // from the caller's site. That is why json is marked @PublishedApi internal.
        val root = call("GET", path, auth = auth)
        // An absent key decodes from an empty object, which succeeds only for targets that accept
        // an empty object.
        val target = if (key == null) root else root[key] ?: JsonObject(emptyMap())
        return json.decodeFromJsonElement(target)
    }

    /**
     * Returns "" for a missing key. A JSON null yields its primitive text "null" rather than "".
     */
    private fun string(obj: JsonObject, k: String): String = obj[k]?.jsonPrimitive?.content ?: ""

    // ════════════════════════════════════════════════════════════════════
    // Public content
    // ════════════════════════════════════════════════════════════════════

    suspend fun home(): Home = get("home")

    /**
     * List endpoints unwrap the array under "items"; single-item endpoints unwrap "item".
     */
    suspend fun speeches(): List<Speech> = get("speeches", "items")
    suspend fun speech(id: String): Speech = get("speeches/$id", "item")

    suspend fun amalCategories(): List<AmalCategory> =
        get("amal-categories", "items")

    suspend fun amaal(category: String? = null): List<Amal> =
        get(if (category == null) "amaal" else "amaal?category=$category", "items")

    suspend fun amal(id: String): Amal = get("amaal/$id", "item")

    suspend fun books(): List<Book> = get("books", "items")
    suspend fun book(id: String): Book = get("books/$id", "item")

    suspend fun gallery(): List<GalleryItem> = get("gallery", "items")

    suspend fun sessions(): SessionsPage = get("sessions")
    suspend fun reports(): ReportsPage = get("reports")

    suspend fun questions(query: String = ""): List<Question> {
        // A blank query drops the q parameter entirely. Otherwise URLEncoder form-encodes the
        // query, so a space becomes "+".
        val path = if (query.isBlank()) "qa" else "qa?q=" + URLEncoder.encode(query, "UTF-8")
        return get(path, "items")
    }

    suspend fun bio(): BioPage = get("pages/bio")
    suspend fun charity(): CharityPage = get("pages/charity")
    suspend fun publicSettings(): PublicSettings = get("settings/public")

    suspend fun search(query: String): SearchResult =
        get("search?q=" + URLEncoder.encode(query, "UTF-8"))

    /**
     * Sent anonymously with the asker's name and contact. Returns the server's message text, or ""
     * when absent.
     */
    suspend fun askQuestion(name: String, contact: String, topic: String, question: String): String {
        val obj = call("POST", "qa", buildJsonObject {
            put("name", name); put("contact", contact); put("topic", topic); put("question", question)
        })
        return string(obj, "message")
    }

    /**
     * Same endpoint as askQuestion but authenticated, so it carries only topic and question.
     */
    suspend fun askMyQuestion(topic: String, question: String): String {
        val obj = call("POST", "qa", buildJsonObject { put("topic", topic); put("question", question) }, auth = true)
        return string(obj, "message")
    }

    suspend fun myQuestions(): List<MyQuestion> =
        get("me/questions", "items", auth = true)

    // ════════════════════════════════════════════════════════════════════
    // Auth
    // ════════════════════════════════════════════════════════════════════

    suspend fun requestCode(channel: String, target: String) {
        // Returns nothing on success; any rejection surfaces as an ApiException from call.
        call("POST", "auth/code/request", buildJsonObject {
            put("channel", channel); put("target", target)
        })
    }

    /** Verifies the login code and logs in (handles the device limit). */
    suspend fun verifyCode(channel: String, target: String, code: String): LoginOutcome =
        login {
            call("POST", "auth/code/verify", buildJsonObject {
                put("channel", channel); put("target", target); put("code", code)
                put("device", deviceInfo())
            })
        }

    suspend fun passwordLogin(target: String, password: String): LoginOutcome =
        login {
            call("POST", "auth/password/login", buildJsonObject {
                put("target", target); put("password", password)
                put("device", deviceInfo())
            })
        }

    /**
     * Takes the pendingToken from a DeviceLimit outcome plus the id of the device the user chose
     * to replace.
     */
    suspend fun completeLogin(pendingToken: String, replaceDeviceId: Long): LoginOutcome =
        login {
            call("POST", "auth/complete", buildJsonObject {
                put("pending_token", pendingToken)
                put("replace_device_id", replaceDeviceId)
                put("device", deviceInfo())
            })
        }

    /**
     * Shared by the three login flows. On success the tokens are saved before Success is returned.
     */
    private suspend fun login(request: suspend () -> JsonObject): LoginOutcome {
        return try {
            val result = json.decodeFromJsonElement<LoginResult>(request())
            tokens.save(result)
            LoginOutcome.Success(result)
        } catch (e: ApiException) {
            val body = e.body
            // Only a device_limit error with a body becomes an outcome. Every other ApiException
            // is rethrown.
            if (e.code == "device_limit" && body != null) {
                val devices: List<Device> =
                    json.decodeFromJsonElement(body["devices"] ?: JsonObject(emptyMap()))
                // A missing pending token becomes "".
                val pending = body["pending_token"]?.jsonPrimitive?.content ?: ""
                LoginOutcome.DeviceLimit(devices, pending, e.message)
            } else {
                throw e
            }
        }
    }

    /**
     * Any failure of the server call is swallowed, so local tokens are cleared even when offline
     * or already expired.
     */
    suspend fun logout() {
        runCatching { call("POST", "auth/logout", auth = true) }
        tokens.clear()
    }

    /**
     * The stored user is refreshed each time the profile is fetched.
     */
    suspend fun me(): User {
        val user: User = get("me", "user", auth = true)
        tokens.updateUser(user)
        return user
    }

    /**
     * Null arguments are left out of the PATCH body, so only the fields passed are sent. With both
     * null the body is an empty object.
     */
    suspend fun updateProfile(displayName: String? = null, theme: String? = null): User {
        val obj = call("PATCH", "me", buildJsonObject {
            displayName?.let { put("display_name", it) }
            theme?.let { put("theme", it) }
        }, auth = true)
        // Throws NullPointerException if an `ok` response lacks "user".
        val user: User = json.decodeFromJsonElement(obj["user"]!!)
        tokens.updateUser(user)
        return user
    }

    /**
     * current_password is omitted when null.
     */
    suspend fun setPassword(newPassword: String, currentPassword: String?) {
        call("POST", "me/password", buildJsonObject {
            put("new_password", newPassword)
            currentPassword?.let { put("current_password", it) }
        }, auth = true)
    }

    suspend fun requestContactCode(channel: String, target: String) {
        call("POST", "me/contacts/request", buildJsonObject {
            put("channel", channel); put("target", target)
        }, auth = true)
    }

    suspend fun verifyContact(channel: String, target: String, code: String): User {
        val obj = call("POST", "me/contacts/verify", buildJsonObject {
            put("channel", channel); put("target", target); put("code", code)
        }, auth = true)
        // The user returned after verification replaces the stored copy, as in me and
        // updateProfile.
        val user: User = json.decodeFromJsonElement(obj["user"]!!)
        tokens.updateUser(user)
        return user
    }

    suspend fun myLibrary(): List<LibraryItem> =
        get("me/library", "items", auth = true)

    suspend fun devices(): List<Device> =
        get("me/devices", "devices", auth = true)

    /**
     * DELETE with no body, so raw sends no request body.
     */
    suspend fun removeDevice(id: Long) {
        call("DELETE", "me/devices/$id", auth = true)
    }

    suspend fun logoutOthers() {
        call("POST", "me/devices/logout-others", auth = true)
    }

    // ── Favorites & playback ────────────────────────────────────────────────

    suspend fun favorites(): List<Favorite> =
        get("me/favorites", "items", auth = true)

    suspend fun setFavorite(type: String, id: String, on: Boolean) {
        // Toggling maps to PUT to add and DELETE to remove on the same path.
        call(if (on) "PUT" else "DELETE", "me/favorites/$type/$id", auth = true)
    }

    suspend fun savePlayback(
        type: String, id: String, media: String, positionSec: Long, durationSec: Long?,
    ) {
        // duration_sec is omitted when null, while position_sec is always sent.
        call("PUT", "me/playback/$type/$id", buildJsonObject {
            put("media", media)
            put("position_sec", positionSec)
            durationSec?.let { put("duration_sec", it) }
        }, auth = true)
    }

    suspend fun playback(): List<Playback> =
        get("me/playback", "items", auth = true)

    // ════════════════════════════════════════════════════════════════════
    // Shop
    // ════════════════════════════════════════════════════════════════════

    private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")

    /**
     * The book id and discount code are URL-encoded. An empty discount code still sends the code
     * parameter.
     */
    suspend fun quote(type: String, bookId: String, discountCode: String = ""): QuoteResult =
        get("orders/quote?type=$type&book_id=${enc(bookId)}&code=${enc(discountCode)}", auth = true)

    suspend fun orderPrint(bookId: String, discountCode: String, ship: ShippingInfo): Order {
        val obj = call("POST", "orders/print", buildJsonObject {
            put("book_id", bookId); put("discount_code", discountCode)
            put("first_name", ship.firstName); put("last_name", ship.lastName)
            put("mobile", ship.mobile); put("landline", ship.landline)
            put("postal_code", ship.postalCode); put("address", ship.address)
        }, auth = true)
        // Throws NullPointerException if "order" is missing from an `ok` response.
        return json.decodeFromJsonElement(obj["order"]!!)
    }

    suspend fun orderDigital(bookId: String, discountCode: String): Order {
        val obj = call("POST", "orders/digital", buildJsonObject {
            put("book_id", bookId); put("discount_code", discountCode)
        }, auth = true)
        return json.decodeFromJsonElement(obj["order"]!!)
    }

    suspend fun payUrl(code: String): String {
        // The order code is encoded before being placed in the path. Returns "" when no url is
        // given.
        val obj = call("POST", "orders/${enc(code)}/pay", auth = true)
        return string(obj, "url")
    }

    /**
     * Fetched anonymously, with after passed as a query value.
     */
    suspend fun notifications(after: Int): NotificationFeed =
        get("notifications?after=$after")

    suspend fun latestRelease(): AppRelease? {
        val obj = call("GET", "app/android/latest")
        val release = obj["release"]
        // Both an absent key and an explicit JSON null mean there is no release.
        if (release == null || release is JsonNull) return null
        return json.decodeFromJsonElement<AppRelease?>(release)
    }

    // ════════════════════════════════════════════════════════════════════
    // Reader
    // ════════════════════════════════════════════════════════════════════

    suspend fun readerOpen(bookId: String): ReaderSession =
        json.decodeFromJsonElement(call("POST", "reader/${enc(bookId)}/open", auth = true))

    /**
     * Fetches one page image; an expired access token is refreshed once and
     * the fetch retried, like [call].
     */
    suspend fun readerPage(bookId: String, page: Int, readerToken: String): ByteArray {
        // Unlike call, this always sends the access token and always attempts the refresh on 401,
        // since there is no auth flag.
        return try {
            readerPageOnce(bookId, page, readerToken)
        } catch (e: ApiException) {
            if (e.status != 401) throw e
            if (e.code != "token_expired") {
                tokens.clear()
                throw e
            }
            if (!refresh()) {
                throw e
            }
            readerPageOnce(bookId, page, readerToken)
        }
    }

    /** Single network fetch of a page image; any reply that is not an image becomes an [ApiException]. */
    private suspend fun readerPageOnce(bookId: String, page: Int, readerToken: String): ByteArray {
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

    suspend fun saveProgress(bookId: String, page: Int) {
        // The page number is sent as a JSON number in the body.
        call("PUT", "me/progress/${enc(bookId)}", buildJsonObject { put("page", page) }, auth = true)
    }

    suspend fun setBookmark(bookId: String, page: Int, on: Boolean) {
        // The page number is part of the path, so each page has its own bookmark resource.
        call(if (on) "PUT" else "DELETE", "me/bookmarks/${enc(bookId)}/$page", auth = true)
    }

    // ════════════════════════════════════════════════════════════════════

    suspend fun order(code: String): Order =
        get("orders/${enc(code)}", "order", auth = true)

    suspend fun myOrders(): List<Order> =
        get("me/orders", "items", auth = true)

    companion object {
        // The content type applied to every JSON request body built by raw.
        private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

        @PublishedApi
        internal val json = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
            coerceInputValues = true
            namingStrategy = JsonNamingStrategy.SnakeCase
        }
    }
}

