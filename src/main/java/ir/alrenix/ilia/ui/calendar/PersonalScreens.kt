/*
 * Personal calendar items: the list of one kind's items on a day, and the form that adds, edits
 * or deletes one (title, start and end time on wheels, place, note, repeat and reminder lead),
 * saved in PersonalStore. A title is required and an end time must come after the start.
 */
package ir.alrenix.ilia.ui.calendar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.calendar.CalendarRepo
import ir.alrenix.ilia.calendar.DayInfo
import ir.alrenix.ilia.calendar.Jalali
import ir.alrenix.ilia.calendar.PersonalItem
import ir.alrenix.ilia.calendar.PrayTimes
import ir.alrenix.ilia.ui.common.GoldButton
import ir.alrenix.ilia.ui.common.IliaCard
import ir.alrenix.ilia.ui.common.IliaTopBar
import ir.alrenix.ilia.ui.common.iliaFieldColors
import ir.alrenix.ilia.ui.theme.Ilia
import ir.alrenix.ilia.util.fa

import kotlinx.coroutines.launch

/**
 * Every kind other than PersonalItem.MEETING gets the reminder label.
 */
private fun kindName(kind: String) = if (kind == PersonalItem.MEETING) "جلسه" else "یادآوری"
/**
 * Jalali.of splits the day number into year, month and day. MONTHS is zero-based, so month 1 reads
 * MONTHS[0].
 */
private fun dayTitle(jdn: Int) = Jalali.of(jdn).let { "${fa(it.d)} ${Jalali.MONTHS[it.m - 1]} ${fa(it.y)}" }

@Composable
private fun Bar(title: String, onBack: () -> Unit) = Box {
    IliaTopBar(title)
    TextButton(onBack, Modifier.align(Alignment.CenterEnd)) { Text("بازگشت", color = Ilia.colors.muted) }
}

/** The [kind] items falling on day [jdn]; a tap or the add button pushes the edit route. */
@Composable
fun PersonalListScreen(kind: String, jdn: Int, onBack: () -> Unit, push: (String) -> Unit) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // Collecting the store's flow makes the list recompose whenever items are saved or deleted.
    val items by AppGraph.personal.items.collectAsState()
    val hijri = remember { CalendarRepo.get(context).hijri }
    // The store is asked for the items on this day, and only those of the requested kind are kept.
    // This is recomputed when items or jdn change.
    val list = remember(items, jdn) { AppGraph.personal.on(DayInfo(jdn, hijri), hijri).filter { it.kind == kind } }
    Column(Modifier.fillMaxSize()) {
        Bar("${kindName(kind)}ها — ${dayTitle(jdn)}", onBack)
        LazyColumn(Modifier.weight(1f).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The empty message is an extra row. With an empty list, items(0) adds nothing after
            // it.
            if (list.isEmpty()) item { Text("موردی ثبت نشده است.", color = Ilia.colors.muted) }
            items(list.size) { i ->
                val p = list[i]
                // Tapping a card pushes a route ending in the item's id. The add button below
                // pushes the same route without an id, which opens an empty form.
                IliaCard(Modifier.fillMaxWidth(), { push("edit:$kind:$jdn:${p.id}") }) {
                    Column(Modifier.padding(12.dp)) {
                        Text(p.title, fontWeight = FontWeight.Bold)
                        // Times are minutes of the day, divided by 60.0 to give the hours that
                        // PrayTimes.hm expects; for example, 570 becomes 9.5. The end time is
                        // shown only when set, and the place only when not empty.
                        Text(PrayTimes.hm(p.minute / 60.0) + (p.endMinute?.let { " تا " + PrayTimes.hm(it / 60.0) } ?: "") +
                            (if (p.place.isNotEmpty()) " — " + p.place else ""), color = Ilia.colors.muted)
                    }
                }
            }
        }
        GoldButton("افزودن ${kindName(kind)}", { push("edit:$kind:$jdn") }, Modifier.fillMaxWidth().padding(12.dp))
    }
}

/** Adds (when [id] is null or unknown) or edits the item [id] of [kind] on day [jdn]. */
@Composable
fun PersonalEditScreen(kind: String, jdn: Int, id: String?, onBack: () -> Unit) {
    val store = AppGraph.personal
    // The item is found by id in the store's current snapshot. A null or unknown id yields null,
    // and the whole form then works as "add".
    val old = remember(id) { store.items.value.find { it.id == id } }
    var title by rememberSaveable { mutableStateOf(old?.title ?: "") }
    var place by rememberSaveable { mutableStateOf(old?.place ?: "") }
    var note by rememberSaveable { mutableStateOf(old?.note ?: "") }
    // A new item starts at 9 * 60 = 540, which is 09:00, with lead 0, repeat "none" and no end
    // time.
    val minute = rememberSaveable { mutableIntStateOf(old?.minute ?: (9 * 60)) }
    val end = rememberSaveable { mutableStateOf(old?.endMinute) }
    val lead = rememberSaveable { mutableIntStateOf(old?.lead ?: 0) }
    val repeat = rememberSaveable { mutableStateOf(old?.repeat ?: "none") }
    // The error and the open dialog are kept with plain remember, so they are not restored after
    // recreation, unlike the field values.
    val error = remember { mutableStateOf<String?>(null) }
    val dialog = remember { mutableStateOf<String?>(null) }
    // Only meetings show, and save, an end time and a place.
    val meeting = kind == PersonalItem.MEETING
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Bar((if (old == null) "افزودن " else "ویرایش ") + kindName(kind), onBack)
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // When editing, the item's stored day is used rather than the jdn from the route.
            Text(dayTitle(old?.jdn ?: jdn), color = Ilia.colors.muted)
            // Typing in the title clears any shown validation message.
            OutlinedTextField(title, { title = it; error.value = null }, Modifier.fillMaxWidth(), label = { Text("عنوان") }, singleLine = true, colors = iliaFieldColors())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton({ dialog.value = "start" }) { Text("ساعت: " + PrayTimes.hm(minute.intValue / 60.0), color = Ilia.colors.gold) }
                if (meeting) TextButton({ dialog.value = "end" }) {
                    Text("پایان: " + (end.value?.let { PrayTimes.hm(it / 60.0) } ?: "—"), color = Ilia.colors.gold)
                }
            }
            if (meeting) OutlinedTextField(place, { place = it }, Modifier.fillMaxWidth(), label = { Text("مکان") }, singleLine = true, colors = iliaFieldColors())
            OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text("یادداشت") }, colors = iliaFieldColors())
            Text("تکرار", fontWeight = FontWeight.Bold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { PickRepeatsSlot(repeat, error)(this) }
            Text("یادآوری", fontWeight = FontWeight.Bold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { PickLeadsSlot(lead, error)(this) }
            error.value?.let { Text(it, color = Ilia.colors.gold) }
            // Checks run in order: a blank title fails first, then an end time that is not
            // strictly after the start. With a start of 540, an end of 540 is rejected.
            GoldButton("ذخیره", {
                val e = end.value
                when {
                    title.isBlank() -> error.value = "عنوان را بنویسید."
                    e != null && e <= minute.intValue -> error.value = "ساعت پایان باید بعد از ساعت شروع باشد."
                    else -> {
                        // Title, place and note are trimmed. A non-meeting is always saved with a
                        // null end time, even if an older value was loaded.
                        val item = PersonalItem(kind = kind, title = title.trim(), jdn = old?.jdn ?: jdn, minute = minute.intValue,
                            endMinute = if (meeting) e else null, place = place.trim(), note = note.trim(), lead = lead.intValue, repeat = repeat.value)
                        // An edit copies the old id onto the new item, so the store receives the
                        // same id. A new item keeps the id PersonalItem gives it.
                        store.save(if (old != null) item.copy(id = old.id) else item)
                        onBack()
                    }
                }
            }, Modifier.fillMaxWidth())
            // Delete is offered only when an existing item was found.
            if (old != null) TextButton({ dialog.value = "delete" }, Modifier.fillMaxWidth()) { Text("حذف", color = Ilia.colors.muted) }
        }
    }
    // The dialog string decides which dialog is shown; null shows none. The start picker gets no
    // clear action. The end picker opens on the current end, or one hour after the start capped at
    // 23:59; for example, a start of 1410 gives 1470, which is capped to 1439. It can also clear
    // the end.
    when (dialog.value) {
        "delete" -> AlertDialog(
            { dialog.value = null }, { PersonalEditDeleteButton(old, store, onBack, dialog)() },
            dismissButton = { TextButton({ dialog.value = null }) { Text("انصراف") } },
            text = { Text("این مورد حذف شود؟") },
        )
        "start" -> TimeDialog(minute.intValue, null, { minute.intValue = it; error.value = null }) { dialog.value = null }
        "end" -> TimeDialog(end.value ?: (minute.intValue + 60).coerceAtMost(23 * 60 + 59), { end.value = null; error.value = null },
            { end.value = it; error.value = null }) { dialog.value = null }
    }
}

/** An hour and a minute wheel; [clear] (when given) offers removing the time instead. */
@Composable
private fun TimeDialog(initial: Int, clear: (() -> Unit)?, onPick: (Int) -> Unit, onDismiss: () -> Unit) {
    // Hour and minute are split from the initial minute of the day; 540 gives 9 and 0. They are
    // remembered without a key, so a changed initial value does not reset them.
    val h = remember { mutableIntStateOf(initial / 60) }
    val m = remember { mutableIntStateOf(initial % 60) }
    AlertDialog(
        onDismiss,
        { TextButton({ onPick(h.intValue * 60 + m.intValue); onDismiss() }) { Text("تأیید", color = Ilia.colors.gold) } },
        dismissButton = { TextButton({ clear?.invoke(); onDismiss() }) { TimeDialogClearLabel(clear)(this) } },
        text = {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                // The hour wheel has 24 values and the minute wheel has 60.
                Wheel(24, h.intValue) { h.intValue = it }
                Text(":", Modifier.padding(horizontal = 8.dp).align(Alignment.CenterVertically))
                Wheel(60, m.intValue) { m.intValue = it }
            }
        },
    )
}

/** An endless wheel of 0 until [count]; the middle of its three rows is the value. */
@Composable
private fun Wheel(count: Int, value: Int, onChange: (Int) -> Unit) {
    // The list holds count * 200 rows, and starting near count * 100 leaves about 100 cycles of
    // scrolling in each direction. The first visible row is value - 1, so value sits in the middle
    // row; for count 24 and value 9, the first row is 2408 and the middle row is 2409, and 2409 %
    // 24 = 9.
    val base = count * 100
    val st = rememberLazyListState(base + value - 1)
    val scope = rememberCoroutineScope()
    // The middle row's index is the first visible index plus one. It is passed to WheelCollector
    // with onChange and count, and this is started once per list state.
    LaunchedEffect(st) { snapshotFlow { st.firstVisibleItemIndex + 1 }.collect(WheelCollector(onChange, count)) }
    // A height of 120 dp with 40 dp rows shows exactly three rows, and the snap fling stops on row
    // boundaries.
    LazyColumn(Modifier.height(120.dp).width(56.dp), st, flingBehavior = rememberSnapFlingBehavior(st)) {
        items(count * 200) { i ->
            Box(Modifier.height(40.dp).fillMaxWidth().clickable { scope.launch { scrollWheelToItem(st, i - 1) } }, contentAlignment = Alignment.Center) {
                // Each row shows its index modulo count, zero-padded to two digits, and the row
                // matching value is drawn in gold.
                Text(fa("%02d".format(i % count)), color = if (i % count == value) Ilia.colors.gold else Ilia.colors.muted)
            }
        }
    }
}

/** A selectable chip of a choice row. */
@Composable
internal fun Pick(label: String, on: Boolean, onClick: () -> Unit) {
    // The chip's selected state is on, and onClick runs on each tap.
    FilterChip(on, onClick, { Text(label) })
}
