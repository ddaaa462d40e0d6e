/*
 * An image loaded from a web address: the bytes are fetched with OkHttp on the IO dispatcher and
 * decoded with BitmapFactory; until then, and when the address is missing or fails, the box
 * shows the inner card color.
 */
package ir.alrenix.ilia.ui.common

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import ir.alrenix.ilia.ui.theme.Ilia
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

private val http by lazy { OkHttpClient() }

/** Shows the image at [url], cropped to fill [modifier]'s bounds. */
@Composable
fun NetImage(url: String?, modifier: Modifier = Modifier) {
    val image by produceState<ImageBitmap?>(null, url) {
        if (!url.isNullOrBlank()) value = withContext(Dispatchers.IO) {
            runCatching {
                http.newCall(Request.Builder().url(url).build()).execute().use { r ->
                    if (!r.isSuccessful) null
                    else r.body?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
                }
            }.getOrNull()
        }
    }
    Box(modifier.background(Ilia.colors.card2)) {
        image?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}
