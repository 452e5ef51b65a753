/*
 * Checks MainActivity's first screen under Robolectric: the disconnected state text, the "+ 30
 * Mins" label and the default country flag, which Coil loads off the main thread. It also checks
 * that system-bar insets become padding on the drawer layout.
 */
package com.oblavel.bitbak2024.app.ui.home

import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.oblavel.bitbak2024.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Filled by start and emptied by destroy after each test.
     */
    private val controllers = mutableListOf<ActivityController<MainActivity>>()

    /** Its activities end with the test: they listen to the app-wide event bus while they live. */
    @After
    fun destroy() = controllers.forEach { it.destroy() }

    /**
     * setup runs create, start and resume before the controller is recorded.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { controllers += it }.get()

    @Test
    fun startsOnTheDisconnectedHomeScreen() {
        val activity = start()
        assertEquals(activity.getString(R.string.state_disconnected), activity.findViewById<TextView>(R.id.connectionStateText).text.toString())
        assertEquals("+ 30 Mins", activity.findViewById<TextView>(R.id.tvTimerMax).text.toString())
        val flag = activity.findViewById<ImageView>(R.id.ivCountryFlag)
        // The default flag arrives through Coil, off the main thread.
        for (i in 0 until 100) {
            // Each round idles the main looper to deliver what Coil posted, then sleeps 20 ms; 100
            // rounds allow about two seconds.
            if (flag.drawable != null) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertNotNull(flag.drawable)
    }

    @Test
    fun drawerIsPaddedBySystemBars() {
        val activity = start()
        val drawer = activity.findViewById<android.view.View>(R.id.drawerLayout)
        // Distinct values on every side so that a swapped side would show in the comparison.
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 24, 3, 48))
            .build()
        ViewCompat.dispatchApplyWindowInsets(drawer, insets)
        assertEquals(listOf(1, 24, 3, 48), listOf(drawer.paddingLeft, drawer.paddingTop, drawer.paddingRight, drawer.paddingBottom))
    }
}
