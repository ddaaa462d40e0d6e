/*
 * Persists user preferences and bookkeeping values in a private SharedPreferences file. The theme
 * and the notification toggle are also mirrored into StateFlows so observers see changes. All
 * other values are read from and written to prefs on every access. Writes use apply(), which
 * queues the disk write asynchronously while the flow updates at once. The flows change only
 * through setTheme and setNotify, so writing those keys any other way would leave observers with
 * stale values.
 */
package ir.alrenix.ilia.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** App preferences backed by SharedPreferences. */
class AppSettings(context: Context) {
    private val prefs = context.getSharedPreferences("ilia_settings", Context.MODE_PRIVATE)

    /**
     * Seeded once from prefs at construction; the elvis fallback guards against a null from
     * getString, so the flow never holds null.
     */
    private val _theme = MutableStateFlow(prefs.getString("theme", "system") ?: "system")
    val theme: StateFlow<String> = _theme

    /**
     * Starts as off until setNotify has stored a value.
     */
    private val _notify = MutableStateFlow(prefs.getBoolean("notify_enabled", false))
    val notifyEnabled: StateFlow<Boolean> = _notify

    var notifyAsked: Boolean
        get() = prefs.getBoolean("notify_asked", false)
        set(value) = prefs.edit().putBoolean("notify_asked", value).apply()

    /** Whether the background help has been shown. */
    var backgroundHelpShown: Boolean
        get() = prefs.getBoolean("bg_help_shown", false)
        set(value) = prefs.edit().putBoolean("bg_help_shown", value).apply()

    /** Whether the autostart setup has been marked done. */
    var autostartDone: Boolean
        get() = prefs.getBoolean("autostart_done", false)
        set(value) = prefs.edit().putBoolean("autostart_done", value).apply()

    /** Version code for which an update notification was already posted. */
    var notifiedRelease: Int
        get() = prefs.getInt("notified_release", 0)
        set(value) = prefs.edit().putInt("notified_release", value).apply()

    /** Last notification id already handled. */
    var lastNotificationId: Int
        get() = prefs.getInt("last_notification", 0)
        set(value) = prefs.edit().putInt("last_notification", value).apply()

    /** When the release info was last checked. */
    var releaseCheckedAt: Long
        get() = prefs.getLong("release_checked_at", 0L)
        set(value) = prefs.edit().putLong("release_checked_at", value).apply()

    /** `null` until the set has been stored once. */
    var answeredSeen: Set<String>?
        get() = if (prefs.contains("answered_seen")) {
            prefs.getStringSet("answered_seen", emptySet())
        } else {
            // A null result means the key was never written. Assigning null stores an empty set,
            // so after any write the getter returns non-null.
            null
        }
        set(value) = prefs.edit().putStringSet("answered_seen", value ?: emptySet()).apply()

    fun setTheme(value: String) {
        // The value is persisted before the flow emits, so a collector reacting to the new theme
        // reads the same value from prefs.
        prefs.edit().putString("theme", value).apply()
        _theme.value = value
    }

    /** Version code of the release the user dismissed. */
    var dismissedRelease: Int
        get() = prefs.getInt("dismissed_release", 0)
        set(value) = prefs.edit().putInt("dismissed_release", value).apply()

    /**
     * Follows the same persist-then-emit order as setTheme, keeping notifyEnabled in step with the
     * stored flag.
     */
    fun setNotify(on: Boolean) {
        prefs.edit().putBoolean("notify_enabled", on).apply()
        _notify.value = on
    }
}
