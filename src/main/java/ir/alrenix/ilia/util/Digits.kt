/*
 * Digit helpers for Persian text: Latin digits to Persian for display, Persian or Arabic-Indic
 * digits back to Latin for input, and toman amounts with grouped thousands.
 */
package ir.alrenix.ilia.util

import java.util.Locale

/** Writes [v] as text with Persian digits: `fa(1403)` gives "۱۴۰۳"; other characters stay. */
fun fa(v: Any): String = v.toString().map { if (it in '0'..'9') '۰' + (it - '0') else it }.joinToString("")

/** Receiver form of [fa]: `12.fa()`, `"v1.2".fa()`. */
@JvmName("faOf")
fun Any.fa(): String = fa(this)

/** Turns Persian (۰–۹) and Arabic-Indic (٠–٩) digits in [s] into Latin ones; "۱۲٣" gives "123". */
fun enDigits(s: String): String = s.map {
    when (it) {
        in '۰'..'۹' -> '0' + (it - '۰')
        in '٠'..'٩' -> '0' + (it - '٠')
        else -> it
    }
}.joinToString("")

/** An amount in toman with Persian digits and thousands marks: 120000 gives "۱۲۰٬۰۰۰ تومان". */
fun toman(amount: Long): String = fa(String.format(Locale.US, "%,d", amount).replace(',', '٬')) + " تومان"
