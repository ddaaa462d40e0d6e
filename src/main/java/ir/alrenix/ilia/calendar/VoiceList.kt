/*
 * Builds a VoiceList from a JSON element, reading added entries, hidden ids and per-key integer
 * marks through parse, with ints handling integer arrays and empty values used instead of
 * throwing.
 */
package ir.alrenix.ilia.calendar

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** The whole remote voice list; tolerant of any malformed field. */
data class VoiceList(val added: List<Muezzin> = emptyList(), val hidden: Set<String> = emptySet(), val marks: Map<String, List<Int>> = emptyMap()) {
    companion object {
        /**
         * A missing or non-array element gives an empty list, while a non-integer item throws to
         * the caller's catch.
         */
        private fun ints(e: JsonElement?): List<Int> = (e as? JsonArray)?.map { it.jsonPrimitive.int } ?: emptyList()
        fun parse(e: JsonElement?): VoiceList {
            return try {
                // Non-object input yields an empty VoiceList.
                val o = e as? JsonObject ?: return VoiceList()
                // Entries that fail to parse are skipped.
                val added = (o["added"] as? JsonArray ?: emptyList()).mapNotNull { el ->
                    try {
                        val a = el.jsonObject
                        // Keys "id", "t" and "u" are required; a missing "s" becomes 0 and a
                        // missing "h" an empty string.
                        Muezzin(a["id"]!!.jsonPrimitive.content, a["t"]!!.jsonPrimitive.content, null, a["u"]!!.jsonPrimitive.content, a["s"]?.jsonPrimitive?.longOrNull ?: 0L, a["h"]?.jsonPrimitive?.contentOrNull ?: "", ints(a["m"]))
                    } catch (_: Throwable) { null }
                }
                val hidden = (o["hidden"] as? JsonArray)?.map { it.jsonPrimitive.content }?.toSet() ?: emptySet()
                // A malformed mark array throws here, so the outer catch returns a wholly empty
                // VoiceList.
                val marks = (o["marks"] as? JsonObject)?.mapValues { ints(it.value) } ?: emptyMap()
                VoiceList(added, hidden, marks)
            } catch (_: Throwable) { VoiceList() }
        }
    }
}
