/*
 * Stores prayer and azan preferences in a private SharedPreferences file and mirrors them as an
 * immutable PrayerPrefs snapshot in a StateFlow. Every setter goes through edit, which writes its
 * keys and then rebuilds the whole snapshot with read, so collectors of state see each change.
 * Values are normalized only when read: missing coordinates fall back to Tehran, volume is clamped
 * and zero offsets are dropped.
 */
package ir.alrenix.ilia.calendar

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Prayer preferences backed by SharedPreferences and exposed as a StateFlow.
 */
class PrayerSettings(context: Context) {

    private val prefs = context.getSharedPreferences("ilia_prayer", Context.MODE_PRIVATE)
    /**
     * Declared after prefs because read uses prefs during construction, and property initializers
     * run in declaration order.
     */
    private val _state = MutableStateFlow(read())
    val state: StateFlow<PrayerPrefs> = _state
    val value: PrayerPrefs get() = _state.value

    private fun read(): PrayerPrefs {
        // Coordinates are stored as strings and parsed back. If either one is absent or
        // unparseable, the whole city becomes Cities.TEHRAN, and any stored id or name is ignored.
        val lat = prefs.getString("city_lat_d", null)?.toDoubleOrNull()
        val lng = prefs.getString("city_lng_d", null)?.toDoubleOrNull()
        val city = if (lat != null && lng != null) City(
            id = prefs.getInt("city_id", 0),
            name = prefs.getString("city_name", null) ?: Cities.TEHRAN.name,
            province = prefs.getString("city_prov", "") ?: "",
            lat = lat, lng = lng,
        ) else Cities.TEHRAN
        val muezzin = prefs.getString("muezzin", null) ?: "moazzenzadeh"

        return PrayerPrefs(
            city = city,
            cityChosen = prefs.getBoolean("city_chosen", false),
            azanOn = parseKeys(prefs.getStringSet("azan_on", emptySet()) ?: emptySet()),
            muezzinId = muezzin,
            split = prefs.getBoolean("split", false),
            perPrayerId = PrayTimes.AZANS.associateWith { key ->
                prefs.getString("muezzin_${key.name}", null) ?: muezzin
            },
            reminderOn = prefs.getBoolean("reminder_on", false),
            reminderMin = prefs.getInt("reminder_min", 10),
            playInSilent = prefs.getBoolean("play_in_silent", true),
            mutedDay = prefs.getInt("muted_day", 0),
            azanScreen = prefs.getBoolean("azan_screen", true),
            volume = prefs.getInt("volume", 100).coerceIn(10, 100),
            fadeIn = prefs.getBoolean("fade_in", true),
            volumeKeyStops = prefs.getBoolean("volume_key", true),
            adjust = PrayTimes.Key.entries.associateWith { prefs.getInt("adj_${it.name}", 0) }
                .filterValues { it != 0 },
            saharOn = prefs.getBoolean("sahar_on", false),
            saharMin = prefs.getInt("sahar_min", 60),
            iftarOn = prefs.getBoolean("iftar_on", false),
        )
    }

    private fun edit(block: SharedPreferences.Editor.() -> Unit) {
        val editor = prefs.edit()
        editor.block()
        editor.apply()
        // apply updates the in-memory preferences immediately and writes to disk in the
        // background, so this read already sees the new values.
        _state.value = read()
    }

    fun setCity(c: City) = edit {
        putInt("city_id", c.id); putString("city_name", c.name); putString("city_prov", c.province)
        putString("city_lat_d", c.lat.toString()); putString("city_lng_d", c.lng.toString())
        putBoolean("city_chosen", true)   // marks the city as explicitly picked
    }

    fun setAzan(k: PrayTimes.Key, on: Boolean) = edit {
        // Builds on the current snapshot, so names that parseKeys dropped are not written back.
        val cur = value.azanOn.map { it.name }.toSet()
        putStringSet("azan_on", if (on) cur + k.name else cur - k.name)
    }

    fun setAzanAll(keys: Set<PrayTimes.Key>) = edit { putStringSet("azan_on", keys.map { it.name }.toSet()) }
    fun setMuezzin(m: Muezzin) = edit { putString("muezzin", m.id) }
    fun setSplit(on: Boolean) = edit { putBoolean("split", on) }
    fun setMuezzinFor(k: PrayTimes.Key, m: Muezzin) = edit { putString("muezzin_${k.name}", m.id) }
    /**
     * Leaving out minutes keeps the stored lead time and only toggles the reminder.
     */
    fun setReminder(on: Boolean, minutes: Int = value.reminderMin) = edit { putBoolean("reminder_on", on); putInt("reminder_min", minutes) }
    fun setPlayInSilent(on: Boolean) = edit { putBoolean("play_in_silent", on) }
    fun muteToday(jdn: Int) = edit { putInt("muted_day", jdn) }
    fun setAzanScreen(on: Boolean) = edit { putBoolean("azan_screen", on) }
    fun setVolume(percent: Int) = edit { putInt("volume", percent) }
    fun setFadeIn(on: Boolean) = edit { putBoolean("fade_in", on) }
    fun setVolumeKeyStops(on: Boolean) = edit { putBoolean("volume_key", on) }
    /**
     * Clamped to plus or minus 30 minutes. For example, 45 is stored as 30.
     */
    fun setAdjust(k: PrayTimes.Key, minutes: Int) = edit { putInt("adj_${k.name}", minutes.coerceIn(-30, 30)) }
    fun clearAdjust() = edit { PrayTimes.Key.entries.forEach { remove("adj_${it.name}") } }
    fun setSahar(on: Boolean, minutes: Int = value.saharMin) = edit { putBoolean("sahar_on", on); putInt("sahar_min", minutes) }
    fun setIftar(on: Boolean) = edit { putBoolean("iftar_on", on) }

    /**
     * Names with no matching Key entry are skipped instead of causing a failure.
     */
    private fun parseKeys(names: Set<String>): Set<PrayTimes.Key> =
        names.mapNotNull { n -> PrayTimes.Key.entries.find { it.name == n } }.toSet()
}
