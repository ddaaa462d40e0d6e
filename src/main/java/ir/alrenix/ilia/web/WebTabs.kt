/*
 * Keeps one WebView per web tab key, each created on first view() and kept for the activity's
 * life. Tab paths resolve against the site root. Site https links stay in the tab, ilia and
 * ilia-app links go to AppGraph.links, and any other link opens outside the app. Each page gets a
 * small script that reports its audio/video play and pause through the "IliaApp" bridge; the media
 * state and the theme and city handed to the pages live here.
 */
package ir.alrenix.ilia.web

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.ui.common.openUrl

/** The site tabs' WebViews and their shared media, theme and city state. */
class WebTabs(private val context: Context) {

    /** Compose-observable load state of one tab: [progress] 0..100 and a main-frame [error]. */
    class State {
        var progress by mutableIntStateOf(0)
        var error by mutableStateOf<String?>(null)
    }

    private val views = mutableMapOf<String, WebView>()
    private val states = mutableMapOf<String, State>()
    /** Tabs whose page reports media playing, with the page title. */
    private val playing = mutableMapOf<String, String>()
    /** URLs asked for by [open] before the tab's WebView existed. */
    private val pending = mutableMapOf<String, String>()
    private val main = Handler(Looper.getMainLooper())
    private var theme = "light"
    private val active = mutableStateOf(false)

    /** Called on the main thread whenever a tab's media starts or stops. */
    var onMediaChanged: () -> Unit = {}

    /** Whether background media is active, as last set by [setMediaActive]; Compose state. */
    val mediaActive: Boolean get() = active.value

    fun setMediaActive(on: Boolean) { active.value = on }

    fun anyMediaPlaying(): Boolean = playing.isNotEmpty()

    /** Title of the page that plays media, for the keep-alive notification. */
    fun playingTitle(): String = playing.values.firstOrNull() ?: "ایلیا"

    fun state(key: String): State = states.getOrPut(key) { State() }

    /** The tab's WebView, created on first call and loaded with [path] (or a pending [open] URL). */
    fun view(key: String, path: String, bg: Int): WebView = views.getOrPut(key) {
        WebView(context).also { v ->
            v.setBackgroundColor(bg)
            v.settings.javaScriptEnabled = true
            v.settings.domStorageEnabled = true
            v.addJavascriptInterface(Bridge(key), "IliaApp")
            v.webViewClient = Client(key)
            v.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, p: Int) { state(key).progress = p }
            }
            v.loadUrl(pending.remove(key) ?: abs(path))
        }
    }

    /** Loads the site [url] in the tab, now or when its WebView is first made. */
    fun open(key: String, url: String) {
        val v = views[key]
        if (v == null) pending[key] = url else v.loadUrl(url)
    }

    fun retry(key: String) {
        state(key).error = null
        views[key]?.reload()
    }

    /** Steps back in the tab's history; false when there is none. */
    fun goBack(key: String): Boolean {
        val v = views[key]?.takeIf { it.canGoBack() } ?: return false
        v.goBack()
        return true
    }

    fun reloadRoot(key: String, path: String) = open(key, abs(path))

    /** Hands the chosen city to the pages: a cookie for later loads and an event for open ones. */
    fun syncCity() {
        val c = AppGraph.prayer.value.city
        cookie("city", "${c.id}|${c.lat}|${c.lng}|${Uri.encode(c.name)}")
        views.values.forEach {
            it.evaluateJavascript("window.dispatchEvent(new CustomEvent('ilia-city',{detail:{id:${c.id},lat:${c.lat},lng:${c.lng}}}))", null)
        }
    }

    /** Sets the pages' theme ("dark" or "light"). */
    fun applyTheme(mode: String) {
        theme = mode
        cookie("theme", mode)
        views.values.forEach(::themeJs)
    }

    /** Pauses every page's media; the tabs then count as silent. */
    fun pauseAllMedia() {
        views.values.forEach { it.evaluateJavascript("document.querySelectorAll('audio,video').forEach(function(m){m.pause()})", null) }
        if (playing.isNotEmpty()) { playing.clear(); onMediaChanged() }
    }

    fun destroy() {
        views.values.forEach { it.stopLoading(); it.destroy() }
        views.clear(); playing.clear()
    }

    private fun abs(path: String) = if (path.startsWith("http")) path else ROOT + path.removePrefix("/")

    private fun cookie(name: String, value: String) = CookieManager.getInstance().setCookie(ROOT, "$name=$value; path=/")

    private fun themeJs(v: WebView) = v.evaluateJavascript("document.documentElement.dataset.theme='$theme'", null)

    private fun setPlaying(key: String, on: Boolean, title: String?) {
        val before = playing[key]
        if (on) playing[key] = title?.takeIf { it.isNotBlank() } ?: "ایلیا" else playing.remove(key)
        if (before != playing[key]) onMediaChanged()
    }

    /** Page-side reports; calls arrive on a WebView thread and move to the main thread. */
    private inner class Bridge(private val key: String) {
        @JavascriptInterface
        fun media(on: Boolean, title: String?) { main.post { setPlaying(key, on, title) } }
    }

    private inner class Client(private val key: String) : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val u = request.url
            if (u.scheme == "https" && u.host.equals("ilia.example", ignoreCase = true)) return false
            if (u.scheme == "ilia" || u.scheme == "ilia-app") AppGraph.links.value = u
            else openUrl(context, u.toString())
            return true
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            state(key).error = null
            // Leaving a page ends its media.
            if (playing.remove(key) != null) onMediaChanged()
        }

        override fun onPageFinished(view: WebView, url: String?) {
            themeJs(view)
            view.evaluateJavascript(MEDIA_HOOK, null)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (request.isForMainFrame) state(key).error = "صفحه باز نشد؛ اتصال اینترنت را بررسی کنید."
        }
    }

    private companion object {
        const val ROOT = "https://ilia.example/"
        /** Reports whether any audio/video of the page plays, on each play, pause or end. */
        const val MEDIA_HOOK = "(function(){if(window.__iliaMedia)return;window.__iliaMedia=1;" +
            "function r(){var p=[].some.call(document.querySelectorAll('audio,video'),function(m){return !m.paused&&!m.ended});" +
            "IliaApp.media(p,document.title)}['play','pause','ended'].forEach(function(e){document.addEventListener(e,r,true)})})()"
    }
}
