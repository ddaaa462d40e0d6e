/*
 * The start: the host's part under Robolectric. Builds IliaApp and MainActivity as Android does
 * (the manifest's InitializationProvider first, then the activity with the deep link of -Dlink=…
 * as the intent's data, if any), lets the splash run out, prints the texts on the screen and
 * writes target/ilia-start.png.
 * Run: mvn -q test -Dtest=IliaStart -Dsurefire.failIfNoSpecifiedTests=false [-Dlink=ilia-app://calendar]
 */
package ir.alrenix.ilia

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.os.Handler
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IliaStart {
    @Test
    fun start() {
        val activity = launch(System.getProperty("link")?.takeIf { it.isNotBlank() }).get()
        val root = activity.window.decorView
        println(screenTexts(root).joinToString("\n"))
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/ilia-start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        /**
         * Starts MainActivity as Android does, with [link] as a deep link if given: the manifest's
         * InitializationProvider first, so that WorkManager comes up through its own initializer,
         * then the activity; returns once the splash is gone. WorkManager and App Startup keep one
         * instance per JVM, so the ones an earlier test made are dropped first.
         */
        fun launch(link: String? = null): ActivityController<MainActivity> {
            val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            link?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it) }
            listOf(WorkManagerImpl::class.java to "sDelegatedInstance", WorkManagerImpl::class.java to "sDefaultInstance",
                AppInitializer::class.java to "sInstance").forEach { (c, f) -> c.getDeclaredField(f).apply { isAccessible = true }.set(null, null) }
            Robolectric.setupContentProvider(InitializationProvider::class.java, "ir.alrenix.ilia.androidx-startup")
            val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            idle(6000)
            // The splash's last hold is a coroutine delay, which runs on real time.
            Thread.sleep(400)
            idle(1000)
            return controller
        }

        /** Runs the main looper's clock forward, frame by frame. */
        fun idle(ms: Long) = repeat((ms / 50).toInt()) {
            reviveUiDispatcher()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }

        /**
         * Robolectric empties the main looper between tests; a message that Compose's main dispatcher
         * (one per process) had posted is then lost while its "scheduled" flag stays set, and no later
         * test's composition would run again. This posts such a lost dispatch once more.
         */
        private fun reviveUiDispatcher() {
            val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
            val callback = field("dispatchCallback").get(d)
            val handler = field("handler").get(d) as Handler
            if (field("scheduledTrampolineDispatch").getBoolean(d) && !handler.hasCallbacks(callback as Runnable)) handler.post(callback)
            if (field("scheduledFrameDispatch").getBoolean(d) && shadowOf(Looper.getMainLooper()).isIdle)
                d.choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
        }

        /** Lets the clock and real time run (for network replies) until [done], at most about ten seconds. */
        fun until(done: () -> Boolean): Boolean {
            val end = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < end) { if (done()) return true; idle(100); Thread.sleep(20) }
            return done()
        }

        /** The texts and content descriptions that Compose shows, in tree order. */
        fun screenTexts(v: View): List<String> {
            val out = ArrayList<String>()
            fun walk(n: SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { out.add(it.text) }
                n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out.add("[$it]") }
                n.children.forEach(::walk)
            }
            fun find(v: View) {
                if (v is ViewRootForTest) walk(v.semanticsOwner.unmergedRootSemanticsNode)
                if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))
            }
            find(v)
            return out
        }

        /** Runs the click action of the first node showing [text] (or the node it merges into); false if none. */
        fun click(v: View, text: String): Boolean {
            fun walk(n: SemanticsNode, clickable: SemanticsNode?): Boolean {
                val c = if (n.config.getOrNull(SemanticsActions.OnClick) != null) n else clickable
                if (c != null && n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true)
                    return c.config[SemanticsActions.OnClick].action?.invoke() ?: false
                return n.children.any { walk(it, c) }
            }
            fun find(v: View): Boolean = (v is ViewRootForTest && walk(v.semanticsOwner.unmergedRootSemanticsNode, null)) ||
                (v is ViewGroup && (0 until v.childCount).any { find(v.getChildAt(it)) })
            return find(v)
        }
    }
}
