/*
 * The calendar's month screen: a month grid of Jalali days with their Hijri and Gregorian dates,
 * occasions and personal-item marks, a sheet for the tapped day, and a prayer-times tab for the
 * chosen city. Opening the screen (or pulling down) refreshes the calendar data.
 */
package ir.alrenix.ilia.ui.calendar

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.calendar.CalData
import ir.alrenix.ilia.calendar.CalendarRepo
import ir.alrenix.ilia.calendar.DayInfo
import ir.alrenix.ilia.calendar.Days
import ir.alrenix.ilia.calendar.Hijri
import ir.alrenix.ilia.calendar.Jalali
import ir.alrenix.ilia.calendar.PersonalItem
import ir.alrenix.ilia.calendar.PrayTimes
import ir.alrenix.ilia.calendar.ReminderCenter
import ir.alrenix.ilia.ui.common.GoldButton
import ir.alrenix.ilia.ui.common.IliaCard
import ir.alrenix.ilia.ui.common.IliaTopBar
import ir.alrenix.ilia.ui.common.OutlineButton
import ir.alrenix.ilia.ui.theme.Ilia
import ir.alrenix.ilia.util.fa

import kotlinx.coroutines.launch

/**
 * One-letter weekday heads in grid column order, Saturday first like WEEK_NAMES; the header row
 * draws index 6, the last column, in gold.
 */
private val WEEK = listOf("ش", "ی", "د", "س", "چ", "پ", "ج")

/**
 * Month view of the calendar; [openTimes] opens it on the prayer-times tab, [openDay] is a day
 * (JDN) to open with its sheet, [push] opens a calendar sub-route and [onOpenUrl] a site page.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CalendarScreen(
    openTimes: Boolean,
    onClose: () -> Unit,
    onCity: () -> Unit,
    onAzan: () -> Unit,
    onOpenUrl: (String) -> Unit,
    openDay: Int?,
    push: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The shared calendar data flow; while its value is null the screen falls back to one
    // CalendarRepo.get(context) load, and once the flow emits, its value replaces that fallback on
    // the next recomposition.
    val cached by CalendarRepo.data.collectAsState()
    val data = cached ?: remember { CalendarRepo.get(context) }
    // Kept as a State rather than a delegated value, so it is handed to each month row and read
    // there.
    val personalState = AppGraph.personal.items.collectAsState()
    // Prayer preferences (city, azan keys, time calculation) feed only the prayer-times tab.
    val prefs by AppGraph.prayer.state.collectAsState()
    // Computed once while the screen stays composed, so the today highlight and the Today button
    // do not move past midnight until the screen is rebuilt.
    val today = remember { Days.today() }
    // 0 is the calendar tab and 1 the prayer-times tab; openTimes only picks the first value, and
    // rememberSaveable keeps the user's later choice across recreation.
    var tab by rememberSaveable { mutableStateOf(if (openTimes) 1 else 0) }
    // JDN of the selected day, shared by both tabs: it sets the month shown in the grid, the day
    // in the card, and the day whose prayer times are computed.
    val selectedState = rememberSaveable { mutableIntStateOf(openDay ?: today) }
    // JDN of the day whose sheet is open, with 0 meaning no sheet; a non-null openDay therefore
    // opens its sheet on first show.
    val sheetState = rememberSaveable { mutableIntStateOf(openDay ?: 0) }
    // The displayed month always follows the selection, so moving the selection is how the month
    // arrows and the Today button change months.
    val j = Jalali.of(selectedState.intValue)
    var refreshing by remember { mutableStateOf(false) }
    // The indicator is lowered after runCatching, so a failed refresh still clears it and does not
    // crash the screen.
    val refresh: () -> Unit = {
        scope.launch { refreshing = true; runCatching { CalendarRefresh(context)() }; refreshing = false }
    }
    // Runs once when the screen enters composition, without showing the indicator; failures are
    // swallowed the same way as in a manual pull.
    LaunchedEffect(Unit) { runCatching { CalendarRefresh(context)() } }

    Column(Modifier.fillMaxSize()) {
        Box {
            // The title follows the selected tab.
            IliaTopBar(if (tab == 0) "تقویم" else "اوقات شرعی")
            TextButton(onClose, Modifier.align(Alignment.CenterEnd)) { Text("بستن", color = Ilia.colors.muted) }
        }
        TabRow(tab, containerColor = Ilia.colors.bg, contentColor = Ilia.colors.gold) {
            listOf("تقویم", "اوقات شرعی").forEachIndexed { i, t ->
                Tab(tab == i, { tab = i }, text = { Text(t) })
            }
        }
        // Wraps both tabs, so pulling down on either one refreshes the calendar data.
        PullToRefreshBox(refreshing, refresh, Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
                if (tab == 0) {
                    // Month header: steps a month by moving the selection to the 1st of the next/previous month.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The 1st of this month minus one day is the last day of the previous
                        // month, and JDN arithmetic carries across a year boundary, so month 1
                        // steps back to month 12 of the year before.
                        IconButton({ selectedState.intValue = Jalali.toJdn(j.y, j.m, 1) - 1 }) {
                            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "ماه قبل")
                        }
                        // Month names are indexed by the 1-based month; the year is written in
                        // Persian digits.
                        Text("${Jalali.MONTHS[j.m - 1]} ${fa(j.y)}", Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 18.sp)
                        // Shown only when the displayed month or year differs from today's, so
                        // inside the current month there is no Today button.
                        if (j.y != Jalali.of(today).y || j.m != Jalali.of(today).m)
                            TextButton({ selectedState.intValue = today }) { Text("امروز", color = Ilia.colors.gold) }
                        // The JDN of the month's last day plus one is the 1st of the next month;
                        // for example, month 12 moves to month 1 of the next year.
                        IconButton({ selectedState.intValue = Jalali.toJdn(j.y, j.m, Jalali.monthLength(j.y, j.m)) + 1 }) {
                            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "ماه بعد")
                        }
                    }
                    Row(Modifier.fillMaxWidth()) {
                        WEEK.forEachIndexed { i, w ->
                            Text(w, Modifier.weight(1f).padding(vertical = 4.dp), color = if (i == 6) Ilia.colors.gold else Ilia.colors.muted)
                        }
                    }
                    // Saturday-first weeks: the grid begins on the Saturday on/before the 1st.
                    val first = Jalali.toJdn(j.y, j.m, 1)
                    // JDN of the month's last day; the grid runs through it, so the final chunk
                    // may hold fewer than 7 days.
                    val last = first + Jalali.monthLength(j.y, j.m) - 1
                    // (weekday + 1) % 7 is the same index that picks WEEK_NAMES, so it counts days
                    // since Saturday. For example, a 1st at index 3 makes the grid start 3 days
                    // earlier, with the previous month's last three days.
                    val start = first - (Days.weekday(first) + 1) % 7
                    (start..last).chunked(7).forEach { row ->
                        MonthTabRowContent(row, data, today, first, selectedState, sheetState, personalState)()
                    }
                    // Tapping the summary card opens the sheet for the selected day.
                    IliaCard(Modifier.fillMaxWidth().padding(top = 12.dp), { sheetState.intValue = selectedState.intValue }) {
                        DayHeader(data, selectedState.intValue)
                    }
                } else {
                    // Prayer times are recomputed only when the preferences or the selected day
                    // change, not on every recomposition.
                    val times = remember(prefs, selectedState.intValue) { prefs.times(selectedState.intValue) }
                    IliaCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp)) {
                            // The province is appended with a Persian comma only when it is
                            // non-empty.
                            Text(prefs.city.name + if (prefs.city.province.isNotEmpty()) "، " + prefs.city.province else "", fontWeight = FontWeight.Bold)
                            DayHeader(data, selectedState.intValue)
                            PrayTimes.MAIN.forEach { k ->
                                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                                    Text(k.title, Modifier.weight(1f))
                                    // Times of prayers listed in prefs.azanOn are drawn in gold.
                                    Text(times.text(k), color = if (k in prefs.azanOn) Ilia.colors.gold else Ilia.colors.text)
                                }
                            }
                        }
                    }
                    Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        GoldButton("انتخاب شهر", onCity)
                        OutlineButton("تنظیمات اذان", onAzan)
                    }
                }
            }
        }
    }
    // The sheet exists only while sheetState is non-zero; dismissing it writes 0, which removes
    // it.
    if (sheetState.intValue != 0) {
        ModalBottomSheet({ sheetState.intValue = 0 }, containerColor = Ilia.colors.card) {
            // Any navigation from the sheet closes it first, so the pushed route does not open
            // with the sheet still on top.
            DaySheetContentSlot(data, sheetState.intValue, onOpenUrl) { sheetState.intValue = 0; push(it) }()
        }
    }
}

/** One day cell: Jalali day over its Hijri and Gregorian days; tap opens the sheet, long press selects. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun DayCell(
    data: CalData, day: Int, isToday: Boolean, isSelected: Boolean, isFriday: Boolean,
    isEvent: Boolean, onClick: () -> Unit, onSelect: () -> Unit,
) {
    val c = Ilia.colors
    // A cell counts as a holiday either from the isFriday flag passed in or from the data's
    // holiday check.
    val holiday = isFriday || data.isHoliday(day)
    val occ = data.occasions(day).isNotEmpty()
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .background(if (isSelected) c.gold.copy(alpha = 0.25f) else if (isToday) c.card2 else c.bg)
            .combinedClickable(onClick = onClick, onLongClick = onSelect).padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The Jalali day number is gold on holidays and bold on today.
        Text(fa(Jalali.of(day).d), color = if (holiday) c.gold else c.text, fontWeight = if (isToday) FontWeight.Bold else null)
        // The Hijri day is shown in Persian digits, while the Gregorian day is the plain Int text.
        Text(fa(data.hijri.of(day).d) + " " + Days.gregorian(day).d, color = c.faint, fontSize = 10.sp)
        // A gold dot for a personal event outranks the small dot for an occasion, and a blank
        // space keeps every cell the same height.
        Text(if (isEvent) "●" else if (occ) "•" else " ", color = if (isEvent) c.gold else c.muted, fontSize = 8.sp)
    }
}

/** The three dates of a day in words. */
@Composable
private fun DayHeader(data: CalData, jdn: Int) {
    // DayInfo supplies the Jalali (j) and Hijri (h) parts, and Days supplies the Gregorian date.
    val d = DayInfo(jdn, data.hijri)
    val g = Days.gregorian(jdn)
    Column(Modifier.padding(12.dp)) {
        // Weekday name, then Jalali day, month name and year; both month arrays are indexed by the
        // 1-based month.
        Text("${WEEK_NAMES[(Days.weekday(jdn) + 1) % 7]} ${fa(d.j.d)} ${Jalali.MONTHS[d.j.m - 1]} ${fa(d.j.y)}", fontWeight = FontWeight.Bold)
        // The Hijri date is in Persian digits, then the Gregorian date in y/m/d with plain digits.
        Text("${fa(d.h.d)} ${Hijri.MONTHS[d.h.m - 1]} ${fa(d.h.y)}  —  ${g.y}/${g.m}/${g.d}", color = Ilia.colors.muted)
    }
}

/**
 * Full weekday names, Saturday first, indexed by (Days.weekday + 1) % 7.
 */
private val WEEK_NAMES = listOf("شنبه", "یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه")

/** The day sheet: dates, occasions with their amaal links, sessions and the personal items of [jdn]. */
@Composable
internal fun DaySheetContent(data: CalData, jdn: Int, onOpenUrl: (String) -> Unit, onNav: (String) -> Unit) {
    val c = Ilia.colors
    val info = DayInfo(jdn, data.hijri)
    val items by AppGraph.personal.items.collectAsState()
    val sessions by AppGraph.personal.sessions.collectAsState()
    // The day's personal items are recomputed when the item list or the day changes.
    val mine = remember(items, jdn) { AppGraph.personal.on(info, data.hijri) }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp)) {
        DayHeader(data, jdn)
        data.occasions(jdn).forEach { o ->
            Text(o.title, color = if (o.holiday) c.gold else c.text, modifier = Modifier.padding(vertical = 4.dp))
            // An occasion gets an amaal link only when it has a URL, and the label falls back to a
            // default title.
            if (o.amalUrl != null) TextButton({ onOpenUrl(o.amalUrl) }) { Text(o.amalTitle ?: "اعمال", color = c.gold) }
        }
        // An amaal entry matches on Hijri month, and its day 0 means every day of that month; for
        // example, m = 9 with d = 0 appears on all days of Hijri month 9.
        data.amaal.filter { it.m == info.h.m && (it.d == 0 || it.d == info.h.d) }.forEach { a ->
            TextButton({ onOpenUrl(a.url) }) { Text(a.title, color = c.gold) }
        }
        data.sessionsOn(jdn).forEach { s ->
            IliaCard(Modifier.fillMaxWidth().padding(vertical = 4.dp), if (s.url.isNotEmpty()) ({ onOpenUrl(s.url) }) else null) {
                Column(Modifier.padding(12.dp)) {
                    Text(s.title, fontWeight = FontWeight.Bold)
                    // Empty time or place parts are dropped, so no stray separator appears.
                    Text(listOf(s.whenText, s.place).filter { it.isNotEmpty() }.joinToString(" — "), color = c.muted)
                    // A session's own reminder: on with the first mode whose time is still ahead, off again on a second tap.
                    val mode = sessions[s.id]
                    val next = ReminderCenter.sessionMode(s)
                    // When no reminder is set and no mode remains ahead, no button is shown at
                    // all.
                    if (mode != null || next != null) TextButton({ AppGraph.personal.setSession(s.id, if (mode != null) null else next) }) {
                        Text(if (mode != null) "یادآوری جلسه: روشن" else "یادآوری جلسه", color = c.gold)
                    }
                }
            }
        }
        mine.forEach { p ->
            Text("${PrayTimes.hm(p.minute / 60.0)}  ${p.title}", Modifier.padding(vertical = 4.dp))
        }
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Routes are "items:<kind>:<jdn>"; the caller's onNav closes the sheet before pushing.
            OutlineButton("یادآوری‌ها", { onNav("items:${PersonalItem.REMINDER}:$jdn") })
            OutlineButton("جلسه‌ها", { onNav("items:${PersonalItem.MEETING}:$jdn") })
        }
    }
}
