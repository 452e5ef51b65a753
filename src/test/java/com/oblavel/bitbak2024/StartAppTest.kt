/*
 * Walks the app from its manifest's launcher activity to MainActivity. Each step builds the
 * activity for the pending intent, then idles the main looper, sleeps 25 ms for background
 * threads, and takes the next activity the app started, for at most 400 steps. A local
 * BackendServer is started before each test; after it, every built activity is destroyed and the
 * server is stopped. Once home is reached, the visible texts are printed, the window is drawn to a
 * PNG where the host's graphics allow it, and the state text must read disconnected.
 */
package com.oblavel.bitbak2024

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendServer
import com.oblavel.bitbak2024.app.ui.home.MainActivity
import container.AppContainer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as the host does: the launcher activity of the manifest, with the backend stand-in on
 * this machine, following each screen the app opens until the home screen. Prints what that screen shows
 * and draws it to target/home-screen.png. The README's start command runs this.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    private lateinit var backend: BackendServer

    @Before
    fun startBackend() {
        backend = BackendServer.start()
        AppContainer.setBaseUrl(backend.url)
    }

    private val controllers = mutableListOf<ActivityController<*>>()

    @After
    fun stopBackend() {
        controllers.forEach { it.destroy() }
        backend.stop()
    }

    @Test
    fun launcherOpensTheHomeScreen() {
        val app = RuntimeEnvironment.getApplication()
        // Declared var because later steps replace it with the next started intent, which may be
        // null.
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity? = null
        // 400 steps of at least 25 ms each bound the walk. If home is never reached, the cast
        // after the loop fails the test.
        for (step in 0 until 400) {
            if (intent != null) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Activity>
                activity = Robolectric.buildActivity(type, intent).setup().also { controllers += it }.get()
                println("screen: ${type.simpleName}")
                if (activity is MainActivity) break
            }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
            // The intent is null when the app started nothing, and the next step then only idles.
            intent = shadowOf(app).nextStartedActivity
        }
        val home = activity as MainActivity
        val root = home.window.decorView
        visibleTexts(root).forEach { println("  text: $it") }
        // Drawing can throw where native graphics are unavailable. The error is printed and the
        // test still makes its assertion.
        try {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/home-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  picture: target/home-screen.png")
        } catch (e: Throwable) {
            println("  picture: the host cannot draw here ($e)")
        }
        assertEquals(home.getString(R.string.state_disconnected), home.findViewById<TextView>(R.id.connectionStateText).text.toString())
    }

    /**
     * Walks the view tree depth first. A hidden view contributes nothing, not even its children,
     * and blank texts are dropped.
     */
    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
