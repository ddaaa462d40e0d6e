/*
 * Keeps one calendar snapshot in a StateFlow that observers can read. get fills the snapshot
 * lazily from the saved file or the bundled asset. refresh first calls get, then fetches from the
 * API at most once per two hours, saves the text and publishes the parsed result. After a
 * successful fetch it reschedules reminders and redraws widgets.
 */
package ir.alrenix.ilia.calendar

import android.content.Context

import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.BuildConfig

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/** Calendar data, persisted to a file and served offline. */
object CalendarRepo {
    private val _data = MutableStateFlow<CalData?>(null)
    val data: StateFlow<CalData?> = _data
    private fun prefs(c: Context) = c.getSharedPreferences("ilia_calendar", Context.MODE_PRIVATE)
    private fun file(c: Context) = File(c.filesDir, "calendar.json")

    fun get(c: Context): CalData {
        // Once any value is cached, later calls never read the file again.
        _data.value?.let { return it }
        // A missing or unreadable file falls back to the bundled asset; if that also fails, the
        // exception propagates.
        val raw = runCatching { file(c).readText() }.getOrElse {
            c.assets.open("calendar.json").bufferedReader().use { it.readText() }
        }
        // Unparseable text is cached as an empty CalData until a refresh replaces it.
        val parsed = runCatching { CalData.parse(raw) }.getOrElse { CalData(emptyList(), 0, emptyList(), emptyList()) }
        _data.value = parsed
        return parsed
    }

    /** Refresh from the API at most every two hours unless forced, and cache the result. */
    suspend fun refresh(c: Context, force: Boolean = false) {
        get(c)
        val p = prefs(c); val now = System.currentTimeMillis()
        val age = now - p.getLong("at", 0L)
        // Fetched 90 minutes ago means an age of 5,400,000, inside 0 to 7,200,000, so it skips. A
        // negative age from a clock moved back always refetches.
        if (!force && age in 0 until (3600_000L * 2) && p.getInt("code", 0) == BuildConfig.VERSION_CODE) return
        val resp = runCatching { AppGraph.api.call("GET", "calendar") }.getOrNull() ?: return
        val text = resp.toString()
        val parsed = runCatching { CalData.parse(text) }.getOrNull() ?: return
        // The timestamp is stored only after a successful parse, so failed fetches are retried on
        // the next call.
        p.edit().putLong("at", now).putInt("code", BuildConfig.VERSION_CODE).apply()
        withContext(Dispatchers.IO) { runCatching { file(c).writeText(text) } }
        _data.value = parsed
        ReminderCenter.schedule(c)
        IliaWidgets.refresh(c)
    }
}
