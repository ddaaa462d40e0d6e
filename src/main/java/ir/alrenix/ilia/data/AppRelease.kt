package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

/** Release info for an app version. */
@Serializable
data class AppRelease(
    val versionCode: Int,
    val versionName: String = "",
    val minSupportedCode: Int = 1,
    val url: String? = null,
    val changelog: String? = null,
    val sha256: String? = null,
)
