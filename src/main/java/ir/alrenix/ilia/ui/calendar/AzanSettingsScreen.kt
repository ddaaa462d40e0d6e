/*
 * The azan settings screen, the phone-permissions screen and the first-city azan dialog, with
 * the small rows (SetLine, NavLine, Div, IliaSwitch, BoolSwitch, Choice) that their section
 * files share. Every change re-arms the alarms through changed.
 */
package ir.alrenix.ilia.ui.calendar

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.calendar.AzanScheduler
import ir.alrenix.ilia.calendar.City
import ir.alrenix.ilia.calendar.Days
import ir.alrenix.ilia.calendar.IliaWidgets
import ir.alrenix.ilia.calendar.Muezzin
import ir.alrenix.ilia.calendar.PrayTimes
import ir.alrenix.ilia.calendar.Voices
import ir.alrenix.ilia.ui.common.GoldButton
import ir.alrenix.ilia.ui.common.IliaTopBar
import ir.alrenix.ilia.ui.theme.Ilia
import kotlinx.coroutines.launch

/** True while a settings screen is shown; the permission pollers loop on it. */
@Volatile internal var liveTicks = false

/** Re-arms the azan alarms after a setting changed. */
internal fun changed(context: Context) = AzanScheduler.schedule(context)

internal fun canNotify(context: Context) = NotificationManagerCompat.from(context).areNotificationsEnabled()

/** Asks for the notification permission (Android 13+) when it is missing. */
internal fun askNotif(context: Context, launcher: ManagedActivityResultLauncher<String, Boolean>) {
    if (Build.VERSION.SDK_INT >= 33 && !canNotify(context)) launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
}

@Composable
internal fun Txt(text: String) = Text(text, color = Ilia.colors.gold)

@Composable
internal fun IliaSwitch(checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) =
    Switch(checked = checked, onCheckedChange = onChange, enabled = enabled)

/** A switch that saves through [set] and calls [onEnabled] when turned on. */
@Composable
internal fun BoolSwitch(value: Boolean, set: (Boolean) -> Unit, onEnabled: () -> Unit) =
    IliaSwitch(value) { set(it); if (it) onEnabled() }

@Composable
internal fun <T> Choice(options: List<T>, selected: T, label: (T) -> String, onPick: (T) -> Unit) {
    val i = options.indexOf(selected)
    TextButton(onClick = { onPick(options[(i + 1) % options.size]) }) { Txt(label(selected)) }
}

@Composable
internal fun SetLine(title: String, sub: String? = null, trailing: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = Ilia.colors.text)
            sub?.let { Text(it, fontSize = 12.sp, color = Ilia.colors.muted) }
        }
        trailing()
    }
}

@Composable
internal fun NavLine(title: String, value: String, onClick: () -> Unit) =
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(title, color = Ilia.colors.text)
        Text(value, color = Ilia.colors.muted)
    }

@Composable
internal fun Div() = HorizontalDivider(color = Ilia.colors.line)

@Composable
internal fun MuezzinBox(m: Muezzin, label: String, preview: Preview, onClick: () -> Unit) {
    val context = LocalContext.current
    NavLine(label, m.title, onClick)
    TextButton(onClick = { preview.play(context, m) }) { Txt("پخش نمونه") }
}

@Composable
internal fun MuezzinList(forKey: String, list: List<Muezzin>, selected: String, preview: Preview, onPick: (Muezzin) -> Unit) =
    list.forEach { m -> NavLine(m.title, if (m.id == selected) "✓" else "", { onPick(m) }) }

@Composable
internal fun LookPicker(look: Int, onPick: (Int) -> Unit) =
    Choice(listOf(0, 1, 2), look, { listOf("تیره", "روشن", "شیشه‌ای")[it] }, onPick)

/** تنظیمات اذان: شهر، اذان‌ها، مؤذن، پخش و اجازه‌ها. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AzanSettingsScreen(onClose: () -> Unit, onCity: () -> Unit, onNav: (String) -> Unit, onCitySynced: () -> Unit) {
    val context = LocalContext.current
    val s = AppGraph.prayer
    val prefs = s.state.collectAsState()
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { changed(context) }
    val adjustOpen = remember { mutableStateOf(false) }
    val pickFor = remember { mutableStateOf("") }
    val preview = remember { Preview() }
    val perms = remember { mutableStateOf(Perms.check(context)) }
    val scope = rememberCoroutineScope()
    val progress = remember { mutableFloatStateOf(0f) }
    val loading = remember { mutableStateOf<String?>(null) }
    val failed = remember { mutableStateOf<String?>(null) }
    DisposableEffect(Unit) { PreviewDisposable(preview) }
    DisposableEffect(Unit) { liveTicks = true; onDispose { liveTicks = false } }
    LaunchedEffect(Unit) { PermsPolling(context, perms)() }
    LaunchedEffect(prefs.value.city) { onCitySynced() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        IliaTopBar("اذان و اوقات شرعی")
        AzanSettingsRows(onCity, prefs, adjustOpen)
        Div()
        AzanTimeLines(prefs.value.times(Days.today()), s, context, launcher, prefs)()
        Div()
        azanContent(s, prefs, pickFor, preview)
        Div()
        AzanVolumeContent(s, prefs, context, launcher)
        Div()
        SetLine("بیدارباش سحر") { AzanSaharContent(s, prefs, context, launcher) }
        SetLine("اعلان وقت افطار") { AzanIftarContent(s, context, launcher, prefs) }
        Div()
        AzanSettingsCalendarLine(context, launcher, perms)
        Div()
        AzanSettingsSessionsLine(context, launcher)
        Div()
        AzanSettingsWidgetLine(context)
        Div()
        PermsAndTestLines(perms.value.filter { it.critical && !it.granted }, onNav, context, launcher)()
        TextButton(onClick = onClose) { Txt("بازگشت") }
    }
    if (pickFor.value.isNotEmpty()) ModalBottomSheet({ pickFor.value = "" }, containerColor = Ilia.colors.card) {
        MuezzinSheetBody(pickFor.value, Voices.all(), prefs.value.muezzinId, preview) { m ->
            val key = pickFor.value
            val pick: (Muezzin) -> Unit = {
                if (key == "all") s.setMuezzin(it) else s.setMuezzinFor(PrayTimes.Key.valueOf(key), it)
                pickFor.value = ""; changed(context)
            }
            failed.value = null
            if (Voices.isReady(context, m)) pick(m)
            else { loading.value = m.id; scope.launch { downloadMuezzin(context, m, pick, progress, loading, failed) } }
        }
        if (loading.value != null) LinearProgressIndicator({ progress.floatValue }, Modifier.fillMaxWidth())
        if (failed.value != null) Txt("دریافت صدا نشد")
    }
    if (adjustOpen.value) ModalBottomSheet({ adjustOpen.value = false }, containerColor = Ilia.colors.card) {
        val onAdjusted = { IliaWidgets.refresh(context) }
        AdjustListContent(context, onAdjusted)()
        ClearAdjustButton(s, context, onAdjusted)()
        AdjustDismissButton(adjustOpen)
    }
}

/** اجازه‌های گوشی: هر کارت وضعیت و دکمهٔ باز کردن تنظیم آن. */
@Composable
fun PermissionsScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    val perms = remember { mutableStateOf(Perms.check(context)) }
    DisposableEffect(Unit) { liveTicks = true; onDispose { liveTicks = false } }
    LaunchedEffect(Unit) { watchPermissions(context, perms) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        IliaTopBar("اجازه‌های گوشی")
        perms.value.forEach { p ->
            SetLine(p.title, p.desc) {
                if (p.granted) Text("✓", color = Ilia.colors.ok) else TextButton(onClick = { p.open(context) }) { Txt("باز کردن") }
            }
            Div()
        }
        TextButton(onClick = onClose) { Txt("بازگشت") }
    }
}

/** Offered once, after the first city is chosen: turns on the three azans for it. */
@Composable
fun AzanFirstDialog(city: City, onDismiss: () -> Unit) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("اذان به افق ${city.name}") },
        text = { Text("اذان صبح، ظهر و مغرب در وقت خود پخش شود؟") },
        confirmButton = { GoldButton("روشن کن", { AppGraph.prayer.setAzanAll(PrayTimes.AZANS.toSet()); changed(context); onDismiss() }) },
        dismissButton = { TextButton(onClick = onDismiss) { Txt("بعداً") } },
    )
}

/** One row per prayer time: its manual adjustment in minutes, stepped with − and +. */
@Composable
internal fun AdjustList(onChange: () -> Unit) {
    val s = AppGraph.prayer
    val prefs = s.state.collectAsState()
    PrayTimes.Key.entries.forEach { k ->
        val m = prefs.value.adjust[k] ?: 0
        SetLine(k.title, "$m") {
            TextButton(onClick = { s.setAdjust(k, m - 1); onChange() }) { Txt("−") }
            TextButton(onClick = { s.setAdjust(k, m + 1); onChange() }) { Txt("+") }
        }
    }
}
