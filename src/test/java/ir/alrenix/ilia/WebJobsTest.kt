/* Web tabs, background media and deep links through MainActivity and AppRoot. */
package ir.alrenix.ilia

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import ir.alrenix.ilia.web.MediaKeepAliveService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Drives MainActivity through its web tabs, media bridge and deep links. JUnit makes a new
 * instance for each test, so each test gets a freshly launched activity. webView finds a WebView
 * by the URL it last loaded, and link sends a VIEW intent to the running activity. One test fakes
 * a load error and checks retry and back handling. One calls the page's JavaScript bridge to start
 * the media service, then sends that service's notification action. One opens several deep links
 * and checks which screen texts appear.
 */
@RunWith(RobolectricTestRunner::class)
class WebJobsTest {
    private val controller = IliaStart.launch()
    private val activity get() = controller.get()
    private fun texts() = IliaStart.screenTexts(activity.window.decorView)

    private fun webView(url: String): WebView {
        // Depth-first search of the view tree for a WebView whose last loaded URL matches exactly.
        // The caller's !! fails the test when no view matches.
        fun find(v: View): WebView? = (v as? WebView)?.takeIf { shadowOf(it).lastLoadedUrl == url }
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)!!
    }

    private fun link(uri: String): List<String> {
        // newIntent delivers the link to the running activity. It does not start a new one.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        IliaStart.idle(1500)
        return texts()
    }

    @Test
    fun homeTabLoadsRetriesAndGoesBack() {
        val home = webView("https://ilia.example/index.php")
        // A main-frame GET for the home URL, passed to the app's own WebViewClient with a
        // host-lookup error code.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://ilia.example/index.php")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        shadowOf(home).webViewClient.onReceivedError(home, request, object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        })
        assertTrue(texts().toString(), IliaStart.until { "تلاش دوباره" in texts() })
        assertTrue(IliaStart.click(activity.window.decorView, "تلاش دوباره"))
        IliaStart.idle(300)
        // The retry button must reload the same WebView exactly once and hide the error text.
        assertEquals(1, shadowOf(home).reloadInvocations)
        assertFalse("تلاش دوباره" in texts())

        // When the WebView reports history, back must call goBack instead of finishing the
        // activity.
        shadowOf(home).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(home).goBackInvocations)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun playingMediaKeepsTheServiceUntilItsStopAction() {
        val home = webView("https://ilia.example/index.php")
        val bridge = shadowOf(home).getJavascriptInterface("IliaApp")
        // Calls the bridge method media(playing, title) by reflection, the way page script would.
        bridge.javaClass.getMethod("media", Boolean::class.java, String::class.java).apply { isAccessible = true }.invoke(bridge, true, "سخنرانی")
        IliaStart.idle(300)
        assertTrue(activity.web.mediaActive)
        val started = shadowOf(activity.application).nextStartedService
        assertEquals(MediaKeepAliveService::class.java.name, started.component!!.className)

        // Starts the service with the same intent the activity sent, using start id 1.
        val service = Robolectric.buildService(MediaKeepAliveService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("سخنرانی", notification.extras.getString("android.title"))
        // Sends the first action's saved intent back to the service. After it, media must be
        // inactive and the page must have been told to pause.
        service.onStartCommand(shadowOf(notification.actions[0].actionIntent).savedIntent, 0, 2)
        assertFalse(activity.web.mediaActive)
        assertTrue(shadowOf(home).lastEvaluatedJavascript.contains("pause()"))
    }

    @Test
    fun deepLinksOpenTheirScreens() {
        assertTrue("پرسش و پاسخ" in link("ilia-app://qa"))
        assertTrue("وضعیت سفارش" in link("ilia://payment?order=NONE1234"))
        // Back from the order status screen must close it.
        activity.onBackPressedDispatcher.onBackPressed()
        IliaStart.idle(500)
        assertFalse("وضعیت سفارش" in texts())
        // A payment link without an order is expected to show the orders list.
        assertTrue("سفارش‌های من" in link("ilia://payment"))
        assertTrue("\u062d\u0633\u0627\u0628 \u06a9\u0627\u0631\u0628\u0631\u06cc" in link("ilia-app://update"))
        assertFalse("سفارش‌های من" in texts())
        // Everything after url= is kept as one URL, including its own query, and must open a
        // WebView on it.
        link("ilia-app://open?url=https://ilia.example/books.php?id=3")
        webView("https://ilia.example/books.php?id=3")
    }
}
