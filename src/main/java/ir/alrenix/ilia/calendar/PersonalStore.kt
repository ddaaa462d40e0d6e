/*
 * Keeps personal items in a JSON file in app storage, and per-event session modes plus a global
 * sessions flag in shared preferences, exposing each as a StateFlow. Every mutating call runs
 * through changing, which handles due reminders before the edit and reschedules and refreshes
 * widgets after it.
 */
package ir.alrenix.ilia.calendar

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** کارهای شخصی و یادآوری‌های فردی روی دستگاه. */
class PersonalStore(private val context: Context) {

  private val file = File(context.filesDir, "personal.json")
  private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
  // همان prefs موتور یادآوری.
  private val prefs: SharedPreferences = context.getSharedPreferences("ilia_reminders", Context.MODE_PRIVATE)

  /**
   * Loaded once at construction; a missing, unreadable or malformed file yields an empty list
   * instead of failing.
   */
  private val _items = MutableStateFlow(runCatching {
    json.decodeFromString(ListSerializer(PersonalItem.serializer()), file.readText())
  }.getOrDefault(emptyList()))
  val items: StateFlow<List<PersonalItem>> = _items

  /** حالت جلسات برای هر رویداد: id → حالت (پیش‌فرض "day"). */
  private val _sessions = MutableStateFlow(readSessions())
  val sessions: StateFlow<Map<String, String>> = _sessions

  /** گزینهٔ سراسری جلسات. */
  private val _sessionsAll = MutableStateFlow(prefs.getBoolean("sessions_all", false))
  val sessionsAll: StateFlow<Boolean> = _sessionsAll

  private fun write(list: List<PersonalItem>) {
    val tmp = File(file.path + ".tmp")
    tmp.writeText(json.encodeToString(ListSerializer(PersonalItem.serializer()), list))
    // The list is written to a sibling .tmp file and then renamed over the target; if the rename
    // fails, the old file is deleted and the rename retried. The flow changes only after the
    // write, so an exception leaves the in-memory list as it was.
    if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
    _items.value = list
  }

  /**
   * Replaces any item with the same id, which also moves the saved item to the end of the list.
   */
  fun save(item: PersonalItem) = changing { write(_items.value.filter { it.id != item.id } + item) }
  fun delete(id: String) = changing { write(_items.value.filter { it.id != id }) }

  /** کارهای شخصی یک روز، به ترتیب دقیقه. */
  fun on(day: DayInfo, hijri: Hijri.Anchors): List<PersonalItem> =
      _items.value
          .filter { it.occursOn(day.jdn, day.j, day.h, day.jLast, day.hLast, hijri) }
          .sortedBy { it.minute }

  // هر مدخل به شکل "id|mode" ذخیره می‌شود.
  private fun readSessions(): Map<String, String> =
      prefs.getStringSet("sessions", emptySet()).orEmpty()
          .associate { it.substringBefore('|') to it.substringAfter('|', "day") }

  fun setSession(id: String, mode: String?) = changing {
    // A null mode removes the id; otherwise its mode is replaced. The whole set is rewritten each
    // time.
    val next = (_sessions.value - id) + if (mode != null) mapOf(id to mode) else emptyMap()
    prefs.edit().putStringSet("sessions", next.map { "${it.key}|${it.value}" }.toSet()).apply()
    _sessions.value = next
  }

  fun setSessionsAll(all: Boolean) = changing {
    prefs.edit().putBoolean("sessions_all", all).apply(); _sessionsAll.value = all
  }

  /**
   * هر تغییر داده: ۱) یادآوری‌های رسیده بدون ثبت اعلام می‌شوند، ۲) تغییر اعمال
   * می‌شود، ۳) زنگ بعدی کوک و ۴) ویجت‌ها تازه می‌شوند.
   */
  private fun changing(block: () -> Unit) {
    // fire runs before block so it works from the old data; schedule and refresh run after so they
    // see the new state.
    ReminderCenter.fire(context, false)
    block()
    ReminderCenter.schedule(context)
    IliaWidgets.refresh(context)
  }

  /** زمان آخرین اعلام؛ میلی‌ثانیه. */
  var lastFired: Long
      get() = prefs.getLong("last", 0)
      set(v) { prefs.edit().putLong("last", v).apply() }
}
