/*
 * Keeps the signed-in state in a private SharedPreferences file: the access and refresh tokens,
 * the last fetched user (as JSON, mirrored into a StateFlow so screens redraw on sign-in and
 * sign-out) and the last shipping address entered for a print order.
 */
package ir.alrenix.ilia.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Persisted access/refresh tokens and the signed-in [User]. */
class TokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("ilia_auth", Context.MODE_PRIVATE)

    private val _user = MutableStateFlow(
        prefs.getString("user", null)?.let { runCatching { ApiClient.json.decodeFromString(User.serializer(), it) }.getOrNull() }
    )
    /** The signed-in user, or null when signed out. */
    val user: StateFlow<User?> = _user

    /** Bearer token for authenticated calls; null when signed out. */
    val accessToken: String? get() = prefs.getString("access", null)?.takeIf { it.isNotEmpty() }
    /** Token that [ApiClient] trades for a new pair. */
    val refreshToken: String? get() = prefs.getString("refresh", null)?.takeIf { it.isNotEmpty() }

    /** Last shipping address saved by [setShipping], or an empty one. */
    val shipping: ShippingInfo
        get() = prefs.getString("shipping", null)
            ?.let { runCatching { ApiClient.json.decodeFromString(ShippingInfo.serializer(), it) }.getOrNull() }
            ?: ShippingInfo()

    /** Stores the tokens and user of a successful login. */
    fun save(result: LoginResult) {
        updateTokens(result.accessToken, result.refreshToken)
        updateUser(result.user)
    }

    /** Replaces the token pair after a refresh. */
    fun updateTokens(access: String, refresh: String) {
        prefs.edit().putString("access", access).putString("refresh", refresh).apply()
    }

    /** Stores a fresh copy of the signed-in user. */
    fun updateUser(user: User) {
        prefs.edit().putString("user", ApiClient.json.encodeToString(User.serializer(), user)).apply()
        _user.value = user
    }

    /** Remembers the shipping address for the next print order. */
    fun setShipping(info: ShippingInfo) {
        prefs.edit().putString("shipping", ApiClient.json.encodeToString(ShippingInfo.serializer(), info)).apply()
    }

    /** Signs out locally: drops tokens and user (the shipping address stays). */
    fun clear() {
        prefs.edit().remove("access").remove("refresh").remove("user").apply()
        _user.value = null
    }
}
