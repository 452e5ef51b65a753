/*
 * Robolectric tests that drive SplashActivity against a local BackendServer. Each test edits the
 * server's data file, or stops the server, to push the splash down one branch. It then pumps the
 * main looper until a condition holds and checks the toast, the dialog, the next started activity,
 * the stored preferences and AppContainer's base URL and version. tearDown destroys every activity
 * built, stops the server, and restores the time zone and the base URL from the "bitbak.baseUrl"
 * system property. Each test calls backend() before splash(), so AppContainer already points at
 * the server when the activity is built.
 */
package com.oblavel.bitbak2024.app.ui.splash

import android.os.Looper
import android.view.View
import android.widget.Button
import backend.BackendServer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.oblavel.bitbak2024.R
import com.oblavel.bitbak2024.TestHost
import com.oblavel.bitbak2024.app.ui.home.MainActivity
import com.oblavel.bitbak2024.app.ui.smartsplash.SecondSplashActivity
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences.Key
import container.AppContainer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.TimeZone

/** The splash's branches, each reached by the backend stand-in's data file (or by stopping it). */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app get() = TestHost.app
    private val zone = TimeZone.getDefault()
    private val controllers = mutableListOf<ActivityController<SplashActivity>>()
    private var backend: BackendServer? = null

    @Before
    fun setUp() = TestHost.reset()

    @After
    fun tearDown() {
        controllers.forEach { it.destroy() }
        backend?.stop()
        TimeZone.setDefault(zone)
        AppContainer.setBaseUrl(System.getProperty("bitbak.baseUrl")!!)
    }

    /** Starts the backend stand-in on its data file changed by [edit] and points the app at it. */
    private fun backend(edit: JsonObject.() -> Unit = {}): BackendServer {
        // Stopping the previous server first lets a test call backend() again, once per case,
        // without leaving servers running.
        backend?.stop()
        return BackendServer.start(dataFile = TestHost.backendData(edit)).also { backend = it; AppContainer.setBaseUrl(it.url) }
    }

    /**
     * Replaces the whole "faults" member, so a data file carries one fault at a time, and the
     * fault text is pasted in raw and must be valid JSON; route GET / with {"delayMs": 60000}
     * gives {"faults": {"GET /": {"delayMs": 60000}}}.
     */
    private fun JsonObject.fault(route: String, fault: String) = add("faults", JsonParser.parseString("{\"$route\": $fault}"))

    /** Starts the splash as the launcher does, with the device in [zone], until [done] holds. */
    private fun splash(zone: String = "Europe/Berlin", done: (SplashActivity) -> Boolean): SplashActivity {
        // The zone is set before the activity is built, so everything the activity does from
        // creation on sees it; tearDown restores the original zone.
        TimeZone.setDefault(TimeZone.getTimeZone(zone))
        ShadowToast.reset()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val controller = Robolectric.buildActivity(SplashActivity::class.java, intent).setup()
        controllers += controller
        // Answers come from server threads in real time, so the loop alternates queued main-looper
        // tasks and 20 ms sleeps until done holds or 20 seconds pass.
        val end = System.currentTimeMillis() + 20000
        while (!done(controller.get()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(done(controller.get()))
        return controller.get()
    }

    /**
     * Peeks without consuming, so next() still sees the same started activity.
     */
    private val started get() = shadowOf(app).peekNextStartedActivity() != null

    private fun next(): String? = shadowOf(app).nextStartedActivity?.component?.className

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()

    @Test
    fun messageDialogWaitsForItsPositiveButton() {
        backend { getAsJsonObject("answer").addProperty("showDialog", true) }
        val activity = splash { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        // While the dialog waits, the progress bar is gone, the dialog has no negative button and
        // no activity starts until the positive button is clicked.
        assertEquals(View.GONE, activity.binding!!.progressBar.visibility)
        assertEquals(View.GONE, dialog.findViewById<Button>(R.id.negativeButton).visibility)
        assertNull(next())
        dialog.findViewById<Button>(R.id.positiveButton).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(MainActivity::class.java.name, next())
    }

    @Test
    fun unreachableBackendSwitchesTheBaseUrlAndShowsTheError() {
        // Starting and then stopping the server leaves the base URL on a port with nothing
        // listening; clearing the field keeps tearDown from stopping the server a second time.
        backend().stop()
        backend = null
        // This runs in the Asia/Tehran zone, and the failed check leaves the base URL on the
        // secondary host instead of the primary one that silentBackendTimesOut keeps.
        val activity = splash("Asia/Tehran") { toast() != null }
        assertEquals(activity.getString(R.string.ConnectionError), toast())
        assertEquals("https://secondary-host.example", AppContainer.getBaseUrl())
        assertEquals(View.GONE, activity.binding!!.progressBar.visibility)
        assertNull(next())
    }

    @Test
    fun silentBackendTimesOut() {
        // No answer to the reachability check: the splash's own timeout, as ConnectionCheck's.
        backend { fault("GET /", "{\"delayMs\": 60000}") }
        // The done check always holds, so splash returns right after setup. idleFor then moves
        // Robolectric's clock 10 seconds forward, so the timeout fires while the server is still
        // holding its 60-second answer.
        var activity = splash { true }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(activity.getString(R.string.PoorConnection), toast())
        assertEquals("https://www.primary-host.example", AppContainer.getBaseUrl())
        // No answer to the advertise info (asked once the view model exists): SplashDelayTask's timeout.
        backend { fault("POST /advertise", "{\"delayMs\": 60000}") }
        // View-model store keys end with the view model's class name, so this waits until
        // SplashViewModel exists before moving the clock.
        activity = splash { it.viewModelStore.keys().any { key -> key.endsWith(SplashViewModel::class.java.name) } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(activity.getString(R.string.not_connect), toast())
        assertNull(next())
    }

    @Test
    fun errorAnswersShowNotConnect() {
        // There are two bad answers: a 500 status, and a 200 whose body is HTML instead of JSON.
        // Both must end in not_connect.
        for (fault in listOf("{\"status\": 500}", "{\"body\": \"<html>busy</html>\"}")) {
            backend { fault("POST /advertise", fault) }
            val activity = splash { toast() != null }
            assertEquals(fault, activity.getString(R.string.not_connect), toast())
            assertEquals(0f, AppContainer.getAppVersion())
            assertNull(next())
        }
    }

    @Test
    fun iranianUserFollowsTheServerAndTheSelectedTimeZones() {
        val kabul = JsonParser.parseString("[\"Asia/Kabul\"]")
        // (iranianTimeZones of the backend, SELECTED_TIMEZONES, device zone) -> (BY_SERVER, IS_IRANIAN_USER)
        for ((case, expected) in listOf(
            Triple(JsonParser.parseString("[]"), null, "Asia/Tehran") to listOf(false, false),
            Triple(null, null, "Asia/Tehran") to listOf(true, true),
            Triple(null, kabul, "Asia/Kabul") to listOf(false, true),
            Triple(null, kabul, "Europe/Berlin") to listOf(false, false),
            Triple(null, JsonParser.parseString("[\"Asia/Kabul\", \"Europe/Paris\"]"), "Asia/Kabul") to listOf(false, true),
        )) {
            // A null first element keeps the data file's own iranianTimeZones, while [] empties
            // it; SELECTED_TIMEZONES is always removed and is only put back when the case gives
            // one. For example, the Kabul row with device zone Asia/Kabul expects BY_SERVER false
            // but IS_IRANIAN_USER true, while the same list with Europe/Berlin gives false for
            // both.
            backend {
                case.first?.let { add("iranianTimeZones", it) }
                getAsJsonObject("settings").remove("SELECTED_TIMEZONES")
                case.second?.let { getAsJsonObject("settings").add("SELECTED_TIMEZONES", it) }
            }
            splash(case.third) { started }
            assertEquals(MainActivity::class.java.name, next())
            assertEquals(case.toString(), expected, listOf(Key.IS_IRANIAN_USER_BY_SERVER.getBoolean(), Key.IS_IRANIAN_USER.getBoolean()))
        }
    }

    @Test
    fun remoteSettingsAreStoredAndSmartActiveOpensTheSmartSplash() {
        val sent = JsonObject()
        backend {
            getAsJsonObject("answer").apply { addProperty("appVersion", 21.5f); addProperty("forceUpdate", true) }
            // Every setting of the data file, changed from its default (SMART_ACTIVE turns on).
            getAsJsonObject("settings").entrySet().forEach { (name, value) -> sent.add(name, changed(value)) }
            add("settings", sent)
        }
        splash { started }
        assertEquals(SecondSplashActivity::class.java.name, next())
        assertEquals(21.5f, AppContainer.getAppVersion())
        assertEquals(true, AppContainer.getForceUpdate())
        sent.entrySet().forEach { (name, value) ->
            val key = Key.valueOf(name)
            val (expected, stored) = when {
                value.isJsonArray -> value.asJsonArray.map { it.asString } to key.getStringList()
                value.asJsonPrimitive.isBoolean -> value.asBoolean to key.getBoolean()
                value.asJsonPrimitive.isNumber -> value.asInt to key.getInt()
                else -> value.asString to key.getString()
            }
            assertEquals(name, expected, stored)
        }
    }

    /**
     * Gives a value that differs from the default but keeps its type. An array gets Europe/Berlin
     * added to a deep copy, leaving the data file's array alone. A boolean flips, a number gains 1
     * (3 gives 4) and a string gains "2" ("on" gives "on2").
     */
    private fun changed(value: JsonElement): JsonElement = when {
        value.isJsonArray -> value.deepCopy().asJsonArray.apply { add("Europe/Berlin") }
        value.asJsonPrimitive.isBoolean -> JsonPrimitive(!value.asBoolean)
        value.asJsonPrimitive.isNumber -> JsonPrimitive(value.asInt + 1)
        else -> JsonPrimitive(value.asString + "2")
    }
}
