/*
 * Draws the muezzin boxes from one snapshot of prefs. Tapping a box stores a key in pickFor, "all"
 * in shared mode or the azan's name in split mode, for a picker elsewhere to read.
 */
package ir.alrenix.ilia.ui.calendar

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ir.alrenix.ilia.calendar.PrayTimes
import ir.alrenix.ilia.calendar.PrayerPrefs
import ir.alrenix.ilia.calendar.PrayerSettings

/** Shared body of the Azan screen: either one muezzin box for all azans,
 *  or one box per azan, followed by the split switch. */
@Composable
internal fun azanContent(
    s: PrayerSettings,
    prefs: State<PrayerPrefs>,
    pickFor: MutableState<String>,
    preview: Preview
) {
    val p = prefs.value
    if (!p.split) {
        MuezzinBox(p.muezzin, "برای هر سه اذان", preview) { pickFor.value = "all" }
    } else {
        for (pr in PrayTimes.AZANS) {
            // Each box shows the muezzin that muezzinFor resolves for that azan, so boxes can
            // differ only in split mode.
            MuezzinBox(p.muezzinFor(pr), pr.title, preview) { pickFor.value = pr.name }
            Spacer(Modifier.height(8.dp))
        }
    }
    Spacer(Modifier.height(4.dp))
    // The switch writes s.split but displays prefs, so the layout flips only once prefs reflects
    // the new value.
    SetLine("مؤذن جدا برای هر اذان") { IliaSwitch(prefs.value.split) { s.setSplit(it) } }
}
