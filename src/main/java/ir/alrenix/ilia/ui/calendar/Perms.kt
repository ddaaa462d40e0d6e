/*
 * Builds the list of permission status cards and opens the matching system settings screen for
 * each one. check reads each permission's state at the moment it is called, and adds some cards
 * only on certain API levels or device brands. Each card's open lambda goes either through start
 * or through a helper in BackgroundHelp. start tries its intents in the given order and falls back
 * to the app details screen when none of them could be launched.
 */
package ir.alrenix.ilia.ui.calendar

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import ir.alrenix.ilia.AppGraph
import ir.alrenix.ilia.calendar.AzanScheduler
import ir.alrenix.ilia.notify.BackgroundHelp

/**
 * کارت‌های وضعیت مجوزهای گوشی و باز کردن تنظیم هر کدام (چند intent را به ترتیب
 * امتحان می‌کند و اگر هیچ‌کدام باز نشد، صفحهٔ جزئیات برنامه را باز می‌کند).
 */
internal object Perms {

    /**
     * any stops at the first intent whose startActivity did not throw, because runCatching turns a
     * missing activity into false. NEW_TASK is added because c may not be an Activity. If no
     * intent is passed, any returns false and app details opens.
     */
    private fun start(c: Context, vararg list: Intent) {
        val ok = list.any { runCatching { c.startActivity(it.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)); true }.getOrDefault(false) }
        if (!ok) BackgroundHelp.openAppDetails(c)
    }

    fun openNotifications(c: Context) {
        // ACTION_APP_NOTIFICATION_SETTINGS exists only from API 26, so older versions get the app
        // details page.
        if (Build.VERSION.SDK_INT >= 26) {
            start(
                c,
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, c.packageName),
            )
        } else BackgroundHelp.openAppDetails(c)
    }

    /**
     * Each granted value is a snapshot taken when check runs and does not update by itself, so
     * call check again after the user returns from settings.
     */
    fun check(c: Context): List<Perm> {
        // The package URI is the intent data for the exact-alarm and full-screen screens, so those
        // pages open for this app.
        val pkg = Uri.parse("package:${c.packageName}")
        val out = mutableListOf<Perm>()

        out += Perm(
            title = "اعلان‌ها",
            desc = "دیدن اذان، یادآوری‌ها و دکمه «قطع اذان»",
            granted = canNotify(c) && NotificationManagerCompat.from(c).areNotificationsEnabled(),
            critical = true,
            open = { openNotifications(it) },
        )

        // The exact-alarm permission exists only from API 31 (S); below that, no card is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val am = c.getSystemService(AlarmManager::class.java)
            out += Perm(
                title = "زنگ سر وقت",
                desc = "پخش اذان دقیقاً سر وقت",
                granted = am == null || AzanScheduler.canExact(am),
                critical = true,
                open = { start(it, Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, pkg)) },
            )
        }

        out += Perm(
            title = "بدون محدودیت باتری",
            desc = "گوشی، ایلیا را در پس‌زمینه نبندد",
            granted = BackgroundHelp.batteryUnrestricted(c),
            critical = true,
            open = { BackgroundHelp.requestBatteryUnrestricted(it) },
        )

        // canUseFullScreenIntent exists from API 34. This card is critical only while the
        // azanScreen setting is on.
        if (Build.VERSION.SDK_INT >= 34) {
            val nm = c.getSystemService(NotificationManager::class.java)
            out += Perm(
                title = "صفحه اذان روی قفل گوشی",
                desc = "باز شدن متن اذان وقتی گوشی قفل است",
                granted = nm == null || nm.canUseFullScreenIntent(),
                critical = AppGraph.prayer.value.azanScreen,
                open = {
                    start(it, Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pkg))
                },
            )
        }

        // A null brand adds no autostart card. Its granted value comes from a stored flag, not
        // from a system query.
        val brand = BackgroundHelp.autostartBrand()
        if (brand != null) {
            out += Perm(
                title = "اجرای خودکار ($brand)",
                desc = "بعد از روشن شدن گوشی هم اذان و یادآوری کار کند",
                granted = AppGraph.settings.autostartDone,
                critical = false,
                open = { BackgroundHelp.openAutostart(it) },
            )
        }

        // شیائومی: وضعیت این مجوز بررسی نمی‌شود و کارت همیشه نشان داده می‌شود.
        if (brand == "شیائومی") {
            // granted is fixed at false. The first intent names an explicit component and the
            // second relies on action-only resolution; if both fail, app details opens.
            out += Perm(
                title = "نمایش روی صفحه قفل (شیائومی)",
                desc = "در صفحه‌ای که باز می‌شود، «نمایش روی صفحه قفل» و «باز کردن پنجره در پس‌زمینه» را روشن کنید",
                granted = false,
                critical = false,
                open = {
                    start(
                        it,
                        Intent("miui.intent.action.APP_PERM_EDITOR")
                            .setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
                            .putExtra("extra_pkgname", it.packageName),
                        Intent("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", it.packageName),
                    )
                },
            )
        }
        // The order of additions is the order the cards appear in.
        return out
    }


    /** Asks for the notification permission when a feature tagged [tag] is turned on. */
    fun ensureNotifications(c: Context, launcher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>, tag: String) =
        askNotif(c, launcher)
}
