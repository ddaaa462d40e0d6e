/*
 * Runs as a WorkManager background job that polls the API and posts local notifications for new
 * news items, answered questions and app releases. doWork reads the saved notification cursor,
 * fetches items after it, and shows the last three only when a cursor already existed. It then
 * advances the cursor and runs the answer and release checks. Each path keeps its progress in
 * AppGraph.settings, so later runs skip what was already shown.
 */
package ir.alrenix.ilia.notify

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.BuildConfig

/** خبرهای جدید را می‌گیرد و اعلان می‌دهد. */
class NewsWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val settings = AppGraph.settings
        // When notifications are disabled, the run still reports success, so WorkManager does not
        // treat it as a failure.
        if (!settings.notifyEnabled.value) return Result.success()

        val since = settings.lastNotificationId
        val response = try {
            AppGraph.api.notifications(since)
        } catch (e: Exception) {
            // A failed fetch asks WorkManager to retry and leaves the cursor unchanged.
            return Result.retry()
        }

        // نوتیف جدید فقط برای بار دوم به بعد؛ نوبت اول فقط سر مرز را ثبت می‌کنیم.
        if (settings.lastNotificationId > 0) {
            response.items.takeLast(3).forEach { n ->
                NewsNotifications.show(
                    applicationContext, n.id, n.title, n.body, n.url,
                )
            }
        }

        // The cursor never moves backward. For example, latestId 40, items up to 42 and a stored
        // value of 38 give 42.
        val newestId = maxOf(
            response.latestId,
            response.items.maxOfOrNull { it.id } ?: 0,
            settings.lastNotificationId,
        )
        settings.lastNotificationId = newestId

        checkAnswers()
        checkRelease()
        return Result.success()
    }

    /**
     * بررسی نسخهٔ جدید، حداکثر هر ۳ ساعت یک‌بار؛ در صورت تازه‌تر بودن،
     * راه نصب را از داخل اپ اطلاع می‌دهد.
     */
    private suspend fun checkRelease() {
        val settings = AppGraph.settings
        val now = System.currentTimeMillis()
        // 3 * 60 * 60 * 1000 is 10,800,000 ms, which is three hours.
        if (now - settings.releaseCheckedAt < 3 * 60 * 60 * 1000L) return
        val release = runCatching { AppGraph.api.latestRelease() }.getOrNull() ?: return
        // The timestamp is saved only after a successful fetch, so a failed fetch is tried again
        // on the next run.
        settings.releaseCheckedAt = now
        if (release.versionCode <= BuildConfig.VERSION_CODE) return
        val url = release.url?.takeIf { it.isNotBlank() } ?: return
        // هر نسخه فقط یک‌بار اعلان می‌شود.
        if (settings.notifiedRelease >= release.versionCode) return
        // The notification id is 60,000 plus the low 16 bits of versionCode. For example,
        // versionCode 17 gives 60,017.
        NewsNotifications.showLink(
            applicationContext,
            60_000 + (release.versionCode and 0xFFFF),
            "نسخهٔ جدید ایلیا (${release.versionName})",
            "برای به‌روزرسانی از داخل اپ بزنید.",
            Uri.parse("ilia-app://update"),
        )
        // Because this stores the notified version, only a higher versionCode can trigger another
        // notification.
        settings.notifiedRelease = release.versionCode
    }

    /** جواب‌خورده‌های تازه را تشخیص می‌دهد و اعلان می‌دهد (فقط برای وارد شده‌ها). */
    private suspend fun checkAnswers() {
        // Signed-out users skip this check, and the seen set stays untouched.
        if (AppGraph.tokens.user.value == null) return
        val questions = runCatching { AppGraph.api.myQuestions() }.getOrNull() ?: return
        val answered = questions.filter { it.answered }
        val settings = AppGraph.settings
        val seen = settings.answeredSeen

        if (seen != null) {
            // Only answered questions not already in the seen set get a notification, up to three
            // per run. Each id is 50,000 plus the low 16 bits of the question id's hash.
            answered.filter { it.id !in seen }.take(3).forEach { q ->
                NewsNotifications.showLink(
                    applicationContext,
                    50_000 + (q.id.hashCode() and 0xFFFF),
                    "پاسخ پرسش شما آمد",
                    q.question.take(120),
                    Uri.parse("ilia-app://qa"),
                )
            }
        }
        // نوبت اول فقط پایه را می‌سازد.
        settings.answeredSeen = (seen.orEmpty() + answered.map { it.id }).toSet()
    }
}
