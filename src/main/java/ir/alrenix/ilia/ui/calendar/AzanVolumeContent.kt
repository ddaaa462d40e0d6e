/*
 * Builds the azan playback settings section as rows separated by Div dividers: the azan screen
 * display option, a volume slider, gradual start, stopping with the phone's volume button, playing
 * in silent mode, and a reminder before the azan. Each row reads its current values from
 * prefs and writes changes through s. The volume slider keeps its own local value and
 * saves it only when released. context and notifLauncher are passed only to the reminder row.
 */
package ir.alrenix.ilia.ui.calendar

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.alrenix.ilia.calendar.PrayerPrefs
import ir.alrenix.ilia.calendar.PrayerSettings
import ir.alrenix.ilia.ui.theme.Ilia
import ir.alrenix.ilia.util.fa

/** تنظیمات پخش اذان: نمایش صفحه اذان، بلندی صدا و گزینه‌های پخش. */
@Composable
internal fun AzanVolumeContent(
    s: PrayerSettings,
    prefs: State<PrayerPrefs>,
    context: Context,
    notifLauncher: ManagedActivityResultLauncher<String, Boolean>
) {
    // نمایش صفحه اذان
    SetLine(
        "نمایش صفحه اذان",
        "متن اذان، وقتی گوشی قفل یا صفحه خاموش است",
    ) { azanScreenSwitch(s, prefs) }
    Div()

    // بلندی صدا — تنظیم نرم (اسلایدر)
    var volumeFrac by remember(prefs.value.volume) {
        mutableFloatStateOf(prefs.value.volume.toFloat())
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("بلندی صدا", fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(12.dp))
        // onValueChange only updates local state, and the range keeps the slider between 10 and
        // 100. On release, setVolume receives the value truncated to Int, so a drag ending at 57.9
        // saves 57.
        Slider(
            value = volumeFrac,
            onValueChange = { volumeFrac = it },
            valueRange = 10f..100f,
            colors = SliderDefaults.colors(
                thumbColor = Ilia.colors.gold,
                activeTrackColor = Ilia.colors.gold,
                inactiveTrackColor = Ilia.colors.line,
            ),
            modifier = Modifier.weight(1f),
            // ذخیره فقط پس از رها کردن اسلایدر
            onValueChangeFinished = { s.setVolume(volumeFrac.toInt()) }
        )
        // Shows the same truncated value in Persian digits with the Arabic percent sign, so the
        // label matches what will be saved. The fixed 46dp width stops the slider from resizing as
        // the number of digits changes.
        Text(
            "${fa(volumeFrac.toInt())}\u066a",
            color = Ilia.colors.muted,
            fontSize = 13.sp,
            modifier = Modifier.width(46.dp),
            textAlign = TextAlign.End
        )
    }
    Text("نسبت به بلندی «زنگ هشدار» گوشی", color = Ilia.colors.faint, fontSize = 12.sp)
    Div()

    // شروع آرام صدا
    SetLine(
        "شروع آرام صدا",
        "صدا در چند ثانیه اول کم\u200cکم بلند شود",
    ) { fadeInSwitch(s, prefs) }
    Div()

    // قطع با دکمه صدای گوشی
    SetLine(
        "قطع با دکمه صدای گوشی",
        "با زدن دکمه کم یا زیاد صدا، اذان قطع شود",
    ) { volumeKeySwitch(s, prefs) }
    Div()

    // پخش در حالت بی‌صدا
    SetLine(
        "پخش در حالت بی\u200cصدا",
        "وقتی گوشی بی\u200cصدا یا لرزان است هم پخش شود",
    ) { playInSilentSwitch(s, prefs) }
    // The reminder row that follows is the only one without a subtitle, and the only one given
    // context and notifLauncher.
    Div()

    // یادآوری پیش از اذان
    SetLine(
        "یادآوری پیش از اذان",
    ) { reminderContent(s, prefs, context, notifLauncher) }
}
