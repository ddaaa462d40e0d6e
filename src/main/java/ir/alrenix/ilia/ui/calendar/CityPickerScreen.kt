/*
 * The city list of the prayer times: a search field over the bundled cities (assets/cities.json),
 * matched on normalised Persian name or province; tapping a city hands it to onPick.
 */
package ir.alrenix.ilia.ui.calendar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.calendar.Cities
import ir.alrenix.ilia.calendar.City
import ir.alrenix.ilia.ui.common.IliaTopBar
import ir.alrenix.ilia.ui.common.iliaFieldColors
import ir.alrenix.ilia.ui.theme.Ilia

/** Searchable list of cities; [onPick] gets the tapped one, [onBack] closes the list. */
@Composable
fun CityPickerScreen(onBack: () -> Unit, onPick: (City) -> Unit) {
    // The context is read here because Cities.all needs it to load the city list.
    val context = LocalContext.current
    // The list is loaded once and kept across recompositions. If Cities.all throws, the picker
    // falls back to a one-entry list holding Cities.TEHRAN, so there is always something to pick.
    val all = remember { runCatching { Cities.all(context) }.getOrDefault(listOf(Cities.TEHRAN)) }
    // rememberSaveable keeps the typed query across configuration changes, while the loaded list
    // is read again.
    var q by rememberSaveable { mutableStateOf("") }
    // The filtered list is recomputed only when q changes.
    val shown = remember(q) {
        // The query is normalised with the same Cities.norm applied to names and provinces below,
        // so both sides of the comparison are in one form.
        val n = Cities.norm(q)
        // A normalised query that comes out empty shows every city. Otherwise a city stays if the
        // query appears anywhere inside its normalised name or its province.
        if (n.isEmpty()) all else all.filter { Cities.norm(it.name).contains(n) || Cities.norm(it.province).contains(n) }
    }
    // The chosen city is read from the prayer settings on each recomposition and matched by id to
    // highlight its row.
    val current = AppGraph.prayer.value.city
    Column(Modifier.fillMaxSize()) {
        Box {
            IliaTopBar("انتخاب شهر")
            // The close button is drawn over the title bar, pinned to the end edge of the Box.
            TextButton(onBack, Modifier.align(Alignment.CenterEnd)) { Text("بستن", color = Ilia.colors.muted) }
        }
        OutlinedTextField(
            q, { q = it }, Modifier.fillMaxWidth().padding(12.dp),
            label = { Text("جستجوی شهر") }, singleLine = true, colors = iliaFieldColors(),
        )
        LazyColumn(Modifier.fillMaxSize()) {
            // Rows are keyed by city id, so ids must be unique within the list for LazyColumn to
            // accept them.
            items(shown, key = { it.id }) { c ->
                Column(Modifier.fillMaxWidth().clickable { onPick(c) }.padding(horizontal = 20.dp, vertical = 12.dp)) {
                    // Only the row whose id equals the current city's id is drawn in gold.
                    Text(c.name, color = if (c.id == current.id) Ilia.colors.gold else Ilia.colors.text)
                    Text(c.province, color = Ilia.colors.muted)
                }
                HorizontalDivider(color = Ilia.colors.line)
            }
        }
    }
}
