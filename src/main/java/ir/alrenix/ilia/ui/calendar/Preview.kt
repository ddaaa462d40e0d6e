/*
 * Plays a short sample of a muezzin voice, one at a time. play always stops the previous player
 * first, then prepares asynchronously and starts playback in the prepared callback. playing holds
 * the current voice id as Compose state, so the UI updates when it changes, and stop clears it.
 */
package ir.alrenix.ilia.ui.calendar

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ir.alrenix.ilia.calendar.Muezzin
import ir.alrenix.ilia.calendar.Voices

/**
 * پخش کوتاه نمونهٔ صدای مؤذن؛ شناسهٔ صدایی که در حال پخش است در یک State نگه داشته می‌شود.
 */
internal class Preview {

    private var mp: MediaPlayer? = null
    var playing: String? by mutableStateOf(null)

    fun play(context: Context, m: Muezzin) {
        stop()
        try {
            val p = MediaPlayer()
            // Kept before anything can throw, so the catch's stop() releases it.
            mp = p
            // پخش به‌عنوان رسانه
            p.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            // A downloaded local voice is used when Voices reports it ready; otherwise the sample
            // streams from m.url.
            if (Voices.isReady(context, m)) Voices.setSource(context, p, m) else p.setDataSource(m.url)
            p.setOnCompletionListener { stop() }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            p.setOnErrorListener { _, _, _ -> stop(); true }
            p.setOnPreparedListener { it.start() }
            p.prepareAsync()
            playing = m.id
        } catch (_: Exception) {
            stop()
        }
    }

    fun stop() {
        mp?.let {
            // stop() can throw on a player that is not yet prepared; runCatching lets release()
            // still run.
            runCatching { it.stop() }
            it.release()
        }
        mp = null
        playing = null
    }
}
