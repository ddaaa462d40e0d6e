/*
 * Composes the app's root screen: site tabs that stay composed together, a native library tab and
 * a bottom bar, with shop, reader and calendar flows layered above them. Navigation is held in two
 * snapshot state lists used as stacks, shop for ShopRoute entries and cal for calendar screen
 * keys, plus the saveable current tab key. Screen callbacks push onto, pop or clear these lists,
 * and Compose redraws whatever is on top. Deep links arrive through AppGraph.links, are consumed
 * once and reset to null, then mapped onto the stacks or onto a tab.
 */
package ir.alrenix.ilia.ui

import android.Manifest
import android.app.Activity
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.LibraryBooks
import androidx.compose.material.icons.automirrored.outlined.LibraryBooks
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.calendar.AzanScheduler
import ir.alrenix.ilia.calendar.City
import ir.alrenix.ilia.calendar.IliaWidgets
import ir.alrenix.ilia.calendar.ReminderCenter
import ir.alrenix.ilia.ui.calendar.AzanFirstDialog
import ir.alrenix.ilia.ui.common.ErrorState
import ir.alrenix.ilia.ui.common.FitText
import ir.alrenix.ilia.ui.reader.ReaderScreen
import ir.alrenix.ilia.ui.shop.ShopRoute
import ir.alrenix.ilia.ui.splash.SplashLogo
import ir.alrenix.ilia.ui.theme.Ilia
import ir.alrenix.ilia.web.WebTabs

/**
 * This list drives both the content box and the bottom bar, in this order. Keys are matched
 * elsewhere as string literals ("home", "library", "account" and others), so renaming a key means
 * changing those literals too. A null last field means the tab gets no WebTab, and BackHandler
 * skips web history for it.
 */
val tabs = listOf(
    Tab("home", "خانه", Icons.Outlined.Home, Icons.Filled.Home, "index.php"),
    Tab("books", "تألیفات", Icons.AutoMirrored.Outlined.LibraryBooks, Icons.AutoMirrored.Filled.LibraryBooks, "books.php"),
    Tab("library", "کتابخانه", Icons.Outlined.AutoStories, Icons.Filled.AutoStories, null),
    Tab("media", "سخنرانی‌ها", Icons.Outlined.PlayCircle, Icons.Filled.PlayCircle, "speeches.php"),
    Tab("account", "حساب", Icons.Outlined.Person, Icons.Filled.Person, null),
)

/** Root screen: tabbed WebViews with a native bottom bar; native shop, reader and calendar flows on top. */
@Composable
fun AppRoot(web: WebTabs) {
    val activity = LocalContext.current as Activity
    val currentState = rememberSaveable { mutableStateOf("home") }
    var current by currentState
    var showSplash by rememberSaveable { mutableStateOf(true) }
    // rise is a fraction of the screen height used as translationY. At 1 the content sits a full
    // height below view while the splash shows, and at 0 it is in place. It starts at 0 when
    // showSplash was restored as false, so the slide does not replay after recreation.
    val rise = remember { Animatable(if (showSplash) 1f else 0f) }
    LaunchedEffect(showSplash) { if (!showSplash) rise.animateTo(0f, tween(650, easing = FastOutSlowInEasing)) }
    // The last entry of shop is the visible flow. An empty list means the tabs show through.
    val shop = remember { mutableStateListOf<ShopRoute>() }
    val cal = remember { mutableStateListOf<String>() } // calendar/times/city/azan
    // This is non-null only after the first city ever chosen. It shows AzanFirstDialog.
    val azanAsk = remember { mutableStateOf<City?>(null) }
    var firstCity by azanAsk
    val pending by AppGraph.links.collectAsStateWithLifecycle()
    LaunchedEffect(pending) {
        // The effect reruns on every new emission. Setting links back to null marks the link as
        // consumed, so it is not handled again. The null emission that follows reruns the effect,
        // which then exits here.
        val uri = pending ?: return@LaunchedEffect
        AppGraph.links.value = null
        when {
            // calendar subscreens opened natively from deep links
            uri.scheme == "ilia-app" && uri.host == "calendar" -> {
                shop.clear(); cal.clear()
                val day = uri.getQueryParameter("day")?.toIntOrNull()
                cal.add(
                    if (uri.getQueryParameter("tab") == "times") "times"
                    else if (day != null) "calendar:$day" else "calendar"
                )
                if (uri.getQueryParameter("city") == "1") cal.add("city")
                if (uri.getQueryParameter("azan") == "1") cal.add("azan")
            }
            uri.scheme == "ilia-app" && uri.host == "update" -> {
                // An update link only clears the shop flows and switches to the account tab; the
                // cal stack is left as it is.
                shop.clear(); current = "account"
            }
            // ilia-app://open?url= → route into the matching site tab
            uri.scheme == "ilia-app" && uri.host == "open" -> {
                // A missing url, or one that fails isSiteUrl, drops the link silently.
                val url = uri.getQueryParameter("url")?.takeIf { isSiteUrl(it) } ?: return@LaunchedEffect
                val tab = Uri.parse(url).path.orEmpty().let {
                    when {
                        // "book" is checked first, so /books.php goes to books and /speeches.php
                        // to media. A path containing both words goes to books, and any other path
                        // goes to home.
                        it.contains("book") -> "books"; it.contains("speech") -> "media"; else -> "home"
                    }
                }
                shop.clear(); web.open(tab, url); current = tab
            }
            else -> ShopRoute.from(uri)?.let {
                // Before an OrderStatus is pushed, every Purchase and any equal OrderStatus are
                // removed. This keeps the status screen from sitting on a stale purchase or
                // appearing twice. A URI that ShopRoute.from maps to null is ignored.
                if (it is ShopRoute.OrderStatus)
                    shop.removeAll { r -> r is ShopRoute.Purchase || r == it }
                shop.add(it)
            }
        }
    }

    // This flag is saveable, so the permission prompt is launched at most once while this screen's
    // saved state survives.
    val askedNotif = rememberSaveable { mutableStateOf(false) }
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }
    BackHandler {
        // first throws if current is not a tab key. current is only ever set to keys from tabs.
        val tab = tabs.first { it.key == current }
        // Web history is tried first. When goBack returns false, back goes to home, and from home
        // it finishes the activity. The shop and cal stacks are not consulted here.
        if (tab.web == null || !web.goBack(tab.key)) {
            if (current != "home") current = "home" else activity.finish()
        }
    }

    LaunchedEffect(web.mediaActive) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. The request is made once,
        // the first time media becomes active.
        if (web.mediaActive && !askedNotif.value && Build.VERSION.SDK_INT >= 33) {
            askedNotif.value = true
            notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // The splash's rise slides the whole screen up into place.
    Box(Modifier.fillMaxSize()) {
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { translationY = rise.value * size.height },
        color = Ilia.colors.bg, contentColor = Ilia.colors.text,
    ) {
        // Tabs, bottom bar, shop flows and calendar flows.
        AppRootScaffold(currentState, web, shop, cal, activity, azanAsk)()
    }
    (shop.lastOrNull() as? ShopRoute.Reader)?.let { r ->
        ReaderScreen(r.bookId, { shop.removeAt(shop.lastIndex) }, {
            // leave the reader and go to the book's purchase page unless it is already below
            shop.removeAt(shop.lastIndex)
            // The comparison uses !=, so an equal Purchase already just below the reader is not
            // pushed a second time.
            ShopRoute.Purchase("digital", r.bookId).let {
                if (shop.lastOrNull() != it) shop.add(it)
            }
        })
    }
    // Later siblings draw over earlier ones. The notices wait for the splash to end, and the
    // splash is composed last so it covers everything.
    UpdateNotice(enabled = !showSplash)
    NotifyPrompt(enabled = !showSplash)
    firstCity?.let { c ->
        AzanFirstDialog(city = c, onDismiss = { firstCity = null })
    }
    // The splash's callback hides it, which also starts the rise animation through the
    // LaunchedEffect keyed on showSplash.
    if (showSplash) SplashLogo {
        showSplash = false
    }
    }
}

/** Closes the shop flows and shows the library tab. */
internal fun openLibrary(shop: SnapshotStateList<ShopRoute>, current: MutableState<String>) { shop.clear(); current.value = "library" }

/** Saves a picked [city], reschedules what depends on it and pops the city list; a first-ever pick asks about azan. */
internal fun pickCity(web: WebTabs, activity: Activity, cal: SnapshotStateList<String>, azanAsk: MutableState<City?>, city: City) {
    // cityChosen is read before setCity, so it reflects the state from before this pick. That
    // is what lets the first-ever pick be detected.
    val cityChosen = AppGraph.prayer.value.cityChosen
    AppGraph.prayer.setCity(city)
    web.syncCity()
    AzanScheduler.schedule(activity)
    ReminderCenter.schedule(activity)
    IliaWidgets.refresh(activity)
    // The "city" entry is popped only when it is on top, so a pick made elsewhere leaves the
    // calendar stack alone.
    if (cal.lastOrNull() == "city") cal.removeAt(cal.lastIndex)
    // first city ever picked: follow up with the azan setup dialog
    if (!cityChosen) azanAsk.value = city
}

/** True only for https links on the site's own host, as opened by the site tabs. */
private fun isSiteUrl(url: String): Boolean {
    val u = Uri.parse(url)
    return u.scheme.equals("https", ignoreCase = true) &&
        u.encodedAuthority.equals("ilia.example", ignoreCase = true)
}

@Composable
internal fun WebTab(web: WebTabs, key: String, url: String, active: Boolean) {
    val state = web.state(key)
    val bg = Ilia.colors.bg
    val bgArgb = bg.toArgb()
    Box(
        Modifier.fillMaxSize().zIndex(if (active) 1f else 0f)
            .graphicsLayer { alpha = if (active) 1f else 0f },
    ) {
        // A View can have only one parent. If the returned WebView is still attached elsewhere, it
        // is detached first so that AndroidView can adopt it.
        AndroidView(
            factory = {
                web.view(key, url, bgArgb).also { wv ->
                    (wv.parent as? ViewGroup)?.removeView(wv)
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { it.visibility = if (active) View.VISIBLE else View.INVISIBLE },
        )
        // Progress is shown only between 1 and 99, so no bar appears at 0 or when loading is done.
        // For example, 50 maps to 0.5f.
        if (active && state.progress in 1..99)
            LinearProgressIndicator(
                progress = { state.progress / 100f },
                modifier = Modifier.fillMaxWidth().height(2.dp),
                color = Ilia.colors.gold, trackColor = bg,
            )
        // An error covers the whole page with a retry that reloads only this tab's key.
        if (active) state.error?.let { err ->
            Surface(Modifier.fillMaxSize(), color = bg) {
                ErrorState(err, onRetry = { web.retry(key) })
            }
        }
    }
}

@Composable
fun IliaBottomBar(current: String, onTab: (Tab) -> Unit) {
    // The bar has a fixed 66 dp height plus navigation bar padding, and each tab takes an equal
    // weighted share of the width.
    Surface(color = Ilia.colors.card) {
        Row(
            Modifier.fillMaxWidth().navigationBarsPadding().height(66.dp)
                .padding(horizontal = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            tabs.forEach { tab ->
                val on = current == tab.key
                val tint = if (on) Ilia.colors.gold else Ilia.colors.muted
                Column(
                    Modifier.weight(1f).fillMaxHeight()
                        .selectable(
                            on, role = Role.Tab,
                            onClick = { onTab(tab) })
                        .padding(horizontal = 2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Box(
                        Modifier.size(56.dp, 30.dp)
                            .background(
                                if (on) Ilia.colors.gold.copy(alpha = 0.15f) else Color.Transparent,
                                RoundedCornerShape(15.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon has no content description because the label text sits right
                        // below it.
                        Icon(if (on) tab.selectedIcon else tab.icon, null, tint = tint)
                    }
                    Spacer(Modifier.height(4.dp))
                    FitText(tab.label, color = tint,
                        weight = if (on) FontWeight.Bold else null)
                }
            }
        }
    }
}
