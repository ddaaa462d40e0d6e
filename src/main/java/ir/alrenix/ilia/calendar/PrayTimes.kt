/*
 * Computes one day's religious times for a latitude and longitude from an approximate solar
 * position, each found as the hour the sun transits, reaches a given angle, or casts a given
 * shadow. compute refines the estimates twice, converts local solar time to the fixed UTC+3:30
 * clock and applies per-key minute adjustments. Hours in a Day may fall outside 0–24; only hm
 * wraps them.
 */
package ir.alrenix.ilia.calendar

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.tan

/**
 * محاسبهٔ ساعت‌های شرعی برحسب موقعیت (بر پایهٔ موقعیت خورشید؛ خروجی به‌ساعت).
 */
object PrayTimes {

  /**
   * azan picks the keys in AZANS; fazilat marks the keys left out of MAIN.
   */
  enum class Key(val title: String, val short: String, val azan: Boolean, val fazilat: Boolean = false) {
    Fajr("اذان صبح", "صبح", true),
    Sunrise("طلوع آفتاب", "طلوع", false),
    Dhuhr("اذان ظهر", "ظهر", true),
    Asr("عصر", "عصر", false, fazilat = true),
    Sunset("غروب آفتاب", "غروب", false),
    Maghrib("اذان مغرب", "مغرب", true),
    Isha("عشا", "عشا", false, fazilat = true),
    Midnight("نیمه‌شب شرعی", "نیمه‌شب", false)
  }

  /** اوقات اصلی (حذفِ اوقات فضیلت). */
  val MAIN: List<Key> = Key.entries.filter { !it.fazilat }
  /** اوقاتی که اذان دارند. */
  val AZANS: List<Key> = Key.entries.filter { it.azan }

  /** ساعت‌های یک روز. */
  class Day(val jdn: Int, val hours: Map<Key, Double>) {
    operator fun get(k: Key) = hours.getValue(k)
    /** زمان مطلق (میلی‌ثانیه). */
    fun millis(k: Key) = Days.startMillis(jdn) + (get(k) * 3_600_000).toLong()
    /** ساعت (مثلاً ۰۵:۲۳) به رقم فارسی. */
    fun text(k: Key) = hm(get(k))
  }

  fun compute(jdn: Int, lat: Double, lng: Double, adjust: Map<Key, Int> = emptyMap()): Day {
    // Shifting by lng/360 of a day makes the hours computed below local solar time.
    val d = jdn - 0.5 - lng / 360.0
    // تکرار برای همگرایی
    var fajr = 5.0; var sunrise = 6.0; var dhuhr = 12.0; var asr = 13.0
    var sunset = 18.0; var maghrib = 18.0; var isha = 18.0
    // Each pass feeds the previous estimate, as a fraction of the day, into the sun position, so
    // the second pass uses the sun at about the right hour.
    repeat(2) {
      fajr = angle(d, lat, 17.7, fajr / 24.0, descend = true)
      sunrise = angle(d, lat, 0.833, sunrise / 24.0, descend = true)
      dhuhr = noon(d, dhuhr / 24.0)
      asr = shadow(d, lat, 1.0, asr / 24.0)
      sunset = angle(d, lat, 0.833, sunset / 24.0, descend = false)
      maghrib = angle(d, lat, 4.5, maghrib / 24.0, descend = false)
      isha = angle(d, lat, 14.0, isha / 24.0, descend = false)
    }
    val tzShift = 3.5 - lng / 15.0   // ساعت رسمی ایران (UTC+3:30)
    // At lng 51.4, for example, the shift is 3.5 − 3.427 ≈ 0.073 h, about 4.4 minutes.
    fun shift(v: Double) = v + tzShift
    // نیمه‌شب شرعی = غروب + نصفِ فاصله تا فجر بعدی
    val mid = shift(sunset) + fix(shift(fajr) + 24 - shift(sunset), 24.0) / 2
    // Key.Maghrib takes the 4.5° evening time and Key.Isha the 14° one, while Key.Sunset takes the
    // 0.833° time. An adjust value of 2 adds 2/60 h.
    return Day(jdn, mapOf(
        Key.Fajr to shift(fajr),
        Key.Sunrise to shift(sunrise),
        Key.Dhuhr to shift(dhuhr),
        Key.Asr to shift(asr),
        Key.Sunset to shift(sunset),
        Key.Maghrib to shift(maghrib),
        Key.Isha to shift(isha),
        Key.Midnight to mid
    ).mapValues { (k, v) -> v + (adjust[k] ?: 0) / 60.0 })   // تنظیم دستی به دقیقه
  }

  // ---- نجوم (به درجه) ----
  private class Sun(val decl: Double, val eqt: Double)

  private fun fix(a: Double, b: Double): Double {
    /**
     * The result lies in [0, b); for example, fix(-1.0, 24.0) = 23.0.
     */
    val d = a - floor(a / b) * b
    return if (d < 0.0) d + b else d
  }

  private fun sun(jd: Double): Sun {
    val d = jd - 2451545.0
    val g = fix(357.529 + 0.98560028 * d, 360.0)
    val q = fix(280.459 + 0.98564736 * d, 360.0)
    val l = fix(q + 1.915 * sin(rad(g)) + 0.020 * sin(rad(2 * g)), 360.0)
    val e = 23.439 - 0.00000036 * d
    val ra = deg(atan2(cos(rad(e)) * sin(rad(l)), cos(rad(l)))) / 15
    return Sun(deg(asin(sin(rad(e)) * sin(rad(l)))), q / 15 - fix(ra, 24.0))
  }

  private fun noon(d: Double, frac: Double): Double = fix(12 - sun(d + frac).eqt, 24.0)
  private fun angle(d: Double, lat: Double, a: Double, frac: Double, descend: Boolean): Double {
    val s = sun(d + frac)
    val cosH = (-sin(rad(a)) - sin(rad(s.decl)) * sin(rad(lat))) /
        (cos(rad(s.decl)) * cos(rad(lat)))
    // If the sun never reaches the angle at this latitude, |cosH| exceeds 1 and acos gives NaN,
    // which carries into the result.
    val h = deg(acos(cosH)) / 15
    return noon(d, frac) + if (descend) -h else h
  }
  private fun shadow(d: Double, lat: Double, factor: Double, frac: Double): Double {
    val s = sun(d + frac)
    // Turns the shadow ratio into the sun's altitude, negated so that angle treats it like a
    // depression angle.
    val t = -deg(atan(1 / (factor + tan(rad(abs(lat - s.decl))))))
    return angle(d, lat, t, frac, false)
  }

  // برچسبِ «ساعت:دقیقه» (گرد به نزدیک‌ترین دقیقه) با رقمِ فارسی.
  fun hm(h: Double): String {
    // Adding half a minute before flooring rounds to the nearest minute: 5.3917 h becomes 5.4,
    // shown as ۰۵:۲۴.
    val t = fix(h + 1.0 / 120, 24.0)
    val hour = floor(t).toInt()
    val min = floor((t - hour) * 60).toInt()
    return toPersianDigits("%02d:%02d".format(hour, min))
  }

  private fun toPersianDigits(s: String): String =
      s.map { c -> if (c in '0'..'9') "۰۱۲۳۴۵۶۷۸۹"[c - '0'] else c }.joinToString("")

  private fun deg(r: Double): Double = r * 180 / Math.PI

  private fun rad(d: Double): Double = d * Math.PI / 180
}
