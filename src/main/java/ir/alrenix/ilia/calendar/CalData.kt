package ir.alrenix.ilia.calendar

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Calendar dataset: Hijri anchors, occasions, amaal links, sessions and voices. */
class CalData(
    val starts: List<Hijri.Start>,           // Hijri anchors
    val offset: Int,                         // day offset applied to the Hijri anchors
    val occ: List<Occasion>,
    val amaal: List<AmalLink>,
    val sessions: List<SessionEvent> = emptyList(),
    val voices: VoiceList = VoiceList(),
) {
    val hijri = Hijri.Anchors(starts, offset)

    /** Occasions on the given day: solar ones are matched on the Jalali date,
     *  the others on the Hijri date. When the Hijri month ends on its 29th,
     *  occasions filed on the 30th are shown on the 29th as well. */
    fun occasions(jdn: Int): List<Occasion> {
        val h = hijri.of(jdn)
        val j = Jalali.of(jdn)
        val extra30 = h.d == 29 && hijri.of(jdn + 1).d == 1
        return occ.filter { o ->
            if (o.solar) o.m == j.m && o.d == j.d
            else o.m == h.m && (o.d == h.d || (extra30 && o.d == 30))
        }
    }

    /** Sessions scheduled on the given day. */
    fun sessionsOn(jdn: Int): List<SessionEvent> =
        sessions.filter { it.jdn == jdn }

    fun isHoliday(jdn: Int): Boolean =
        Days.weekday(jdn) == 5 || occasions(jdn).any { it.holiday }

    companion object {
        fun parse(text: String): CalData {
            val root = Json.parseToJsonElement(text).jsonObject
            val starts = (root["starts"] as? JsonArray ?: JsonArray(emptyList()))
                .mapNotNull { runCatching {
                    val a = it.jsonArray
                    val parts = a[2].jsonPrimitive.content.split(*charArrayOf()).map(String::toInt)
                    Hijri.Start(a[0].jsonPrimitive.int, a[1].jsonPrimitive.int,
                        Days.fromGregorian(parts[0], parts[1], parts[2]))
                }.getOrNull() }
            val occ = (root[""] as? JsonArray ?: JsonArray(emptyList())).mapNotNull { runCatching {
                val o = it.jsonObject
                val ml = o[""] as? JsonObject
                Occasion(
                    solar = o[""]?.jsonPrimitive?.content == "",
                    m = o[""]!!.jsonPrimitive.int, d = o[""]!!.jsonPrimitive.int,
                    title = o[""]!!.jsonPrimitive.content, kind = o[""]?.jsonPrimitive?.content ?: "other",
                    holiday = o[""]?.jsonPrimitive?.booleanOrNull ?: false,
                    amalTitle = ml?.get("")?.jsonPrimitive?.content,
                    amalUrl = ml?.get("")?.jsonPrimitive?.content)
            }.getOrNull() }
            val amaal = (root["amaal"] as? JsonArray ?: JsonArray(emptyList())).mapNotNull {
                runCatching { val o = it.jsonObject
                    AmalLink(o[""]!!.jsonPrimitive.int, o[""]?.jsonPrimitive?.intOrNull ?: 0,
                        o[""]!!.jsonPrimitive.content, o[""]!!.jsonPrimitive.content)
                }.getOrNull() }
            // Optional "sessions" array; missing string fields read as empty.
            val sessions = (root["sessions"] as? JsonArray ?: JsonArray(emptyList())).mapNotNull {
                runCatching { val s = it.jsonObject
                    fun str(k: String) = s[k]?.jsonPrimitive?.contentOrNull ?: ""
                    val (y, mo, d) = str("").split(*charArrayOf()).map { n -> n.toInt() }
                    val time = str("").split(*charArrayOf()).let { t ->
                        if (t.size == 2) t[0].toInt() * 60 + t[1].toInt() else null
                    }
                    SessionEvent(str(""), str(""),
                        Days.fromGregorian(y, mo, d), time,
                        str(""),
                        str(""), str(""))
                }.getOrNull() }
            return CalData(starts, root["offset"]?.jsonPrimitive?.intOrNull ?: 0, occ, amaal,
                sessions, VoiceList.parse(root["voices"]))
        }
    }
}
