/*
 * Parses the bundled city list once and keeps it in memory. It finds the city nearest to given
 * coordinates and normalises Persian text for matching.
 */
package ir.alrenix.ilia.calendar

import android.content.Context

import kotlin.math.cos

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object Cities {
    /**
     * Volatile lets other threads see the parsed list. Two first calls racing may both parse, and
     * the last write wins.
     */
    @Volatile private var cache: List<City>? = null
    val TEHRAN = City(112931, "تهران", "تهران", 35.6944, 51.4215)

    fun all(c: Context): List<City> {
        cache?.let { return it }
        val raw = c.assets.open("cities.json").bufferedReader().use { it.readText() }
        // A missing "cities" key throws here, and nothing is cached.
        val arr = Json.parseToJsonElement(raw).jsonObject["cities"]!!.jsonArray
        // Entries with a missing field or a non-numeric coordinate are dropped silently rather
        // than failing the whole list.
        val list = arr.mapNotNull { el ->
            runCatching {
                val o = el.jsonObject
                City(o["id"]!!.jsonPrimitive.int, o["n"]!!.jsonPrimitive.content,
                    o["p"]!!.jsonPrimitive.content, o["lat"]!!.jsonPrimitive.doubleOrNull!!, o["lng"]!!.jsonPrimitive.doubleOrNull!!)
            }.getOrNull()
        }
        cache = list
        return list
    }

    /** Nearest city by equirectangular distance. */
    fun nearest(c: Context, lat: Double, lng: Double): City? =
        all(c).minByOrNull { ((it.lng - lng) * cos(Math.toRadians(lat))).let { k -> k * k } + (it.lat - lat) * (it.lat - lat) }

    /**
     * Removes zero-width non-joiners and spaces, and maps Arabic yeh and kaf and hamza or madda
     * alefs to their plain Persian forms. Differently typed names then compare equal.
     */
    fun norm(s: String): String = s.replace("\u200c", "").replace(" ", "")
        .replace('ي', 'ی').replace('ك', 'ک').replace('آ', 'ا').replace('أ', 'ا').replace('إ', 'ا')
}
