/*
 * Holds the app's process-wide singletons and a state flow that carries the latest accepted deep
 * link. Each store is created lazily from the application context on first use.
 */
package ir.alrenix.ilia

import android.app.Application
import android.content.Context
import android.net.Uri
import ir.alrenix.ilia.calendar.PersonalStore
import ir.alrenix.ilia.calendar.PrayerSettings
import ir.alrenix.ilia.data.ApiClient
import ir.alrenix.ilia.data.AppSettings
import ir.alrenix.ilia.data.TokenStore
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Shared singletons.
 */
object AppGraph {
    lateinit var context: Context
        private set

    val tokens by lazy { TokenStore(context) }
    /**
     * Receives the same TokenStore instance as tokens, so both share one token state.
     */
    val api by lazy { ApiClient(context, tokens) }
    val settings by lazy { AppSettings(context) }
    val prayer by lazy { PrayerSettings(context) }
    val personal by lazy { PersonalStore(context) }

    /**
     * The latest deep link to act on (ilia://payment or ilia-app://…). Set
     * from [MainActivity].
     */
    val links = MutableStateFlow<Uri?>(null)

    /**
     * Must run before any lazy store is first read, because each one builds from context. Reading
     * context earlier throws UninitializedPropertyAccessException.
     */
    fun init(app: Application) {
        context = app.applicationContext
    }
}
