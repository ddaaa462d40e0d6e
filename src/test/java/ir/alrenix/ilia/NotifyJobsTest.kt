/*
 * News notifications switched on from the prompt and posted by NewsWorker, and the app update
 * notice, against the stub server.
 */
package ir.alrenix.ilia

import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import ir.alrenix.ilia.notify.NewsWorker
import ir.alrenix.ilia.update.AppUpdater
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Checks two background jobs end to end through the launched app. The first test answers the news
 * prompt, expects one enqueued unique work named "ilia-news", then runs NewsWorker directly and
 * counts posted notifications while moving the stored last notification id. The second opens the
 * update notice, taps update, waits for AppUpdater to leave Downloading and checks the intent
 * handed to the package installer. Both tests pick dialogs by their application context and
 * visible text, because dialogs from earlier tests may still be listed.
 */
@RunWith(RobolectricTestRunner::class)
class NotifyJobsTest {
    private val app = ApplicationProvider.getApplicationContext<IliaApp>()

    /**
     * Builds WorkerParameters by hand with a same-thread executor, so doWork runs to completion
     * inside runBlocking. The factory returns null, and the progress and foreground updaters
     * throw, so any call to them fails the test.
     */
    private fun runNewsWorker(): ListenableWorker.Result = runBlocking {
        val direct = java.util.concurrent.Executor { it.run() }
        NewsWorker(app, WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            direct, Dispatchers.Unconfined, WorkManagerTaskExecutor(direct), object : WorkerFactory() { override fun createWorker(c: android.content.Context, n: String, p: WorkerParameters) = null },
            ProgressUpdater { _, _, _ -> error("no progress") }, ForegroundUpdater { _, _, _ -> error("no foreground") })).doWork()
    }

    @Test
    fun promptSchedulesTheNewsWorkWhichPostsEachNewItemOnce() {
        // A new user: news notifications off and never asked about.
        AppGraph.settings.setNotify(false)
        AppGraph.settings.notifyAsked = false
        IliaStart.launch()
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // Keeps only showing dialogs of this app that contain the enable button, which skips
        // leftover dialogs from other tests.
        fun prompt() = ShadowDialog.getShownDialogs().lastOrNull {
            it.isShowing && it.context.applicationContext === app && "فعال کردن" in IliaStart.screenTexts(it.window!!.decorView)
        }
        assertTrue(IliaStart.until { prompt() != null })
        assertTrue(IliaStart.click(prompt()!!.window!!.decorView, "فعال کردن"))
        // The tap must leave exactly one entry for the unique work name, and that entry must be
        // ENQUEUED, not already running or finished.
        val news = WorkManager.getInstance(app).getWorkInfosForUniqueWork("ilia-news").get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), news.map { it.state })
        // Resetting the stored id to 0 before the first run gives a baseline count of posted
        // notifications.
        AppGraph.settings.lastNotificationId = 0
        assertEquals(ListenableWorker.Result.success(), runNewsWorker())
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java))
        val first = posted.allNotifications.size
        // Stepping the stored id back by one is expected to make exactly one item new again, so
        // the count grows by exactly one.
        AppGraph.settings.lastNotificationId -= 1
        runNewsWorker()
        assertEquals(first + 1, posted.allNotifications.size)
        // A second run with the id unchanged must post nothing, which is the post-each-item-once
        // rule.
        runNewsWorker()
        assertEquals(first + 1, posted.allNotifications.size)
    }

    @Test
    fun updateNoticeDownloadsAndHandsTheApkToTheInstaller() {
        IliaStart.launch()
        // Activities of earlier tests in this process may still show their own notice.
        fun notice() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.context.applicationContext === app }
        assertTrue(IliaStart.until { notice() != null })
        val dialog = notice()!!.window!!.decorView
        assertTrue(IliaStart.until { IliaStart.screenTexts(dialog).any { it.startsWith("نسخه جدید ایلیا") } })
        // Installs are allowed before the tap, so the update path can reach the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(IliaStart.click(dialog, "به‌روزرسانی"))
        // Polls at most 100 times at 50 ms, about 5 seconds, while the state is Downloading. Once
        // the state changes, the remaining iterations return at once.
        repeat(100) { if (AppUpdater.state.value is AppUpdater.State.Downloading) Thread.sleep(50) }
        assertEquals(AppUpdater.State.Installing, AppUpdater.state.value)
        // Lets the main looper run so the install activity is started before its intent is read.
        IliaStart.idle(100)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
    }
}
