package ir.alrenix.ilia.data

import kotlinx.serialization.Serializable

/**
 * ReaderSession — هر چه برای باز کردن و خواندن یک کتاب لازم داریم.
 *
 * - pageCount: کل صفحات کتاب
 * - allowedPages: تعداد صفحاتی که کاربر اجازه‌ی خواندن آن‌ها را دارد
 * - full: آیا دسترسی به کل کتاب هست
 * - version: ورژن محتوا
 * - sizes: اندازه‌های هر صفحه
 * - lastPage: برای resume کردن از جایی که کاربر بست (پیش‌فرض صفحه‌ی 1)
 * - bookmarks: لیست صفحات نشانک شده
 * - token: توکن دسترسی به محتوا
 * - expiresIn: مدت اعتبار توکن — پیش‌فرض 600
 */
@Serializable
data class ReaderSession(
    val book: Book,
    val pageCount: Int = 0,
    val allowedPages: Int = 0,
    val full: Boolean = false,
    val version: Int = 1,
    val sizes: List<List<Int>> = emptyList(),
    val lastPage: Int = 1,
    val bookmarks: List<Int> = emptyList(),
    val token: String = "",
    val expiresIn: Int = 600,
)
