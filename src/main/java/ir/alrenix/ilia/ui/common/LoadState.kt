package ir.alrenix.ilia.ui.common

/** وضعیت عمومی بارگذاری یک صفحه: داده، خطا، در حال بارگذاری و تلاش دوباره. */
class LoadState<T>(val data: T, val error: String?, val loading: Boolean, val retry: () -> Unit)
