/* The start through IliaApp and MainActivity: splash, then the five tabs; deep links open their screens. */
package ir.alrenix.ilia

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test starts MainActivity through IliaStart.launch, which returns after the splash, and
 * reads the screen from Compose semantics.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private fun launch(link: String? = null): List<String> {
        val activity = IliaStart.launch(link).get()
        return IliaStart.screenTexts(activity.window.decorView)
    }

    @Test
    fun showsTheTabsAfterTheSplash() {
        // The manifest must name IliaApp as the application class.
        assertTrue(ApplicationProvider.getApplicationContext<android.app.Application>() is IliaApp)
        val texts = launch()
        listOf("خانه", "تألیفات", "کتابخانه", "سخنرانی‌ها", "حساب").forEach { assertTrue(it, it in texts) }
    }

    @Test
    fun calendarLinkOpensTheCalendar() {
        val texts = launch("ilia-app://calendar")
        // Passes when any shown text contains a Jalali month name; on failure, the message lists
        // every text on the screen.
        assertTrue(texts.toString(), texts.any { t -> ir.alrenix.ilia.calendar.Jalali.MONTHS.any { it in t } })
    }

    @Test
    fun accountTabShowsTheProfileAndItsDevices() {
        // Signs in first so that the account tab has a profile to show. runBlocking is needed
        // because signIn suspends.
        kotlinx.coroutines.runBlocking { ApiJobsTest().signIn() }
        val activity = IliaStart.launch().get()
        assertTrue(IliaStart.click(activity.window.decorView, "حساب"))
        // until polls for up to about ten seconds while the device list arrives over the network.
        // The current device's row ends with "(همین دستگاه)".
        assertTrue(IliaStart.until { IliaStart.screenTexts(activity.window.decorView).any { it.endsWith("(همین دستگاه)") } })
    }
}
