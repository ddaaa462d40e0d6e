/*
 * The system settings that let background work (news checks, azan, reminders) run: the battery
 * optimisation exemption, read from PowerManager and asked for with the standard dialog, and the
 * vendor "autostart" screen on brands that have one. Every opener falls back to the app details
 * page when its screen cannot be opened.
 */
package ir.alrenix.ilia.notify

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/** Battery and autostart helpers for background delivery. */
object BackgroundHelp {

    /** Vendor autostart screens (package, activity) by brand name. */
    private val autostart = mapOf(
        "شیائومی" to listOf("com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        "هواوی" to listOf(
            "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity",
        ),
        "اوپو" to listOf(
            "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
            "com.coloros.safecenter" to "com.coloros.safecenter.startupapp.StartupAppListActivity",
        ),
        "ویوو" to listOf(
            "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
            "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
        ),
        "وان‌پلاس" to listOf("com.oneplus.security" to "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"),
    )

    private fun start(c: Context, i: Intent): Boolean =
        runCatching { c.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true }.getOrDefault(false)

    private fun pkg(c: Context) = Uri.parse("package:${c.packageName}")

    fun openAppDetails(c: Context) { start(c, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg(c))) }

    /** True when the app is exempt from battery optimisation. */
    fun batteryUnrestricted(c: Context): Boolean =
        c.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(c.packageName) ?: true

    /** The system dialog asking for the exemption, else the battery optimisation list. */
    fun requestBatteryUnrestricted(c: Context) {
        if (!start(c, Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg(c))) &&
            !start(c, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) openAppDetails(c)
    }

    /** The device brand's Persian name when it has an autostart manager, else null. */
    fun autostartBrand(): String? = when (Build.MANUFACTURER.lowercase()) {
        "xiaomi", "redmi", "poco" -> "شیائومی"
        "huawei", "honor" -> "هواوی"
        "oppo", "realme" -> "اوپو"
        "vivo", "iqoo" -> "ویوو"
        "oneplus" -> "وان‌پلاس"
        else -> null
    }

    /** Opens the brand's autostart screen, or the app details page. */
    fun openAutostart(c: Context) {
        val ok = autostart[autostartBrand()].orEmpty().any { (p, a) -> start(c, Intent().setComponent(ComponentName(p, a))) }
        if (!ok) openAppDetails(c)
    }
}
