/*
 * Drives the app's ad flows under Robolectric, reading the results from recorded FirebaseAnalytics
 * events, InterstitialHolder's static fields and toasts. Each test first calls backendWith, which
 * resets TestHost, starts a local BackendServer with chosen settings merged into its data file,
 * points AppContainer at it, and fetches the advertise info through the app's own use case, so the
 * settings are stored before any screen reads them. Screens are launched with start. follow waits
 * for the next activity the app started and then launches that activity itself. tearDown destroys
 * every built activity, stops the backend and closes the socket, so nothing from one test keeps
 * running into the next.
 */
package com.oblavel.bitbak2024

import android.content.Intent
import android.os.Looper
import android.view.View
import app.ads.NativeBannerAdListener
import app.ads.smartsplash.SmartSplashAdTask
import app.server.PassServerData
import app.server.EventRelay
import backend.BackendServer
import com.google.android.gms.ads.AdsStandIn
import com.google.android.gms.ads.LoadAdError
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.oblavel.bitbak2024.app.dto.LocationModel
import com.oblavel.bitbak2024.app.dto.ServerModel
import com.oblavel.bitbak2024.app.interstitial.InterstitialHolder
import com.oblavel.bitbak2024.app.services.ConnectionTimerService
import com.oblavel.bitbak2024.app.ui.home.MainActivity
import com.oblavel.bitbak2024.app.ui.servers.ServerActivity
import com.oblavel.bitbak2024.app.ui.smartsplash.SecondSplashActivity
import com.oblavel.bitbak2024.app.ui.splash.SplashActivity
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences.Key
import com.oblavel.bitbak2024.data.usecase.AdvertiseUseCase
import container.AppContainer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.time.Duration
import kotlin.jvm.internal.Ref

/**
 * The smart splash's ad and the smart disconnect ad it caches for the home screen's connect button,
 * InterstitialHolder.loadAndShow, the app-open ad over the splash, the rewarded interstitial of
 * RewardInterstitialHolder, and the native banner's events. The ad settings come from the backend
 * stand-in's answer, stored by the app's own data layer as the splash stores it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class SmartAndAppOpenAdsTest {
    /**
     * Nullable because only backendWith starts a server; the native banner test never calls it, so
     * tearDown's safe call skips the stop.
     */
    private var backend: BackendServer? = null
    /**
     * Every activity built by start is kept here, so tearDown can destroy it along with its
     * lifecycle-bound work.
     */
    private val controllers = ArrayList<ActivityController<*>>()
    /** A local port that accepts connections and never answers. */
    private val socket = ServerSocket(0)

    @After
    fun tearDown() {
        controllers.forEach { it.destroy() }
        backend?.stop()
        socket.close()
    }

    /** A fresh app whose backend answers with [settings] on, stored through the splash's data layer. */
    private fun backendWith(fill: Boolean, vararg settings: Pair<String, Any>) {
        TestHost.reset()
        // Cleared here, so each assertion counts only the events logged after this setup.
        FirebaseAnalytics.events.clear()
        val file = TestHost.backendData {
            // Each pair becomes a JSON value under the data file's "settings" object. For example,
            // "INT_SMART_DISCONNECT_INTERVAL" to 0 adds the number 0, and JsonObject.add replaces
            // any key of the same name.
            settings.forEach { (name, value) -> getAsJsonObject("settings").add(name, Gson().toJsonTree(value)) }
        }
        // Stops a server left by an earlier call in the same test, so only one answers.
        backend?.stop()
        backend = BackendServer.start(dataFile = file).also { AppContainer.setBaseUrl(it.url) }
        // runBlocking makes the test thread wait until the fetched settings are stored, before any
        // activity starts.
        runBlocking { AdvertiseUseCase().repository.remoteDataSource.sendAdvertiseInfo() }
        // Set last, because reset put it back to false. True lets ads load; false makes them fail
        // as unfilled.
        AdsStandIn.fill = fill
    }

    /**
     * setup() takes the activity through create, start, postCreate and resume, so its startup work
     * has run before the caller goes on.
     */
    private fun <T : android.app.Activity> start(type: Class<T>): T =
        Robolectric.buildActivity(type, Intent(TestHost.app, type)).setup().also { controllers += it }.get()

    /**
     * Each recorded event is a name and a bundle. The !! fails the test if a matching event was
     * logged without parameters.
     */
    private fun events(name: String) = FirebaseAnalytics.events.filter { it.first == name }.map { it.second!! }

    /**
     * Robolectric removes the intent it returns, so each call sees the next started activity; the
     * result is null when none is pending.
     */
    private fun nextStarted(): String? = shadowOf(TestHost.app).nextStartedActivity?.component?.className

    /** Waits until [type] is started, then starts it as the app asked. */
    private fun <T : android.app.Activity> follow(type: Class<T>, timeoutMillis: Long = 10000): T {
        // The class name is captured inside the condition, because calling nextStarted a second
        // time would consume the following intent instead.
        var next: String? = null
        assertTrue(TestHost.await(timeoutMillis) { nextStarted()?.also { next = it } != null })
        assertEquals(type.name, next)
        return start(type)
    }

    /** Home with a server picked and its socket up; [connected] waits for the connected screen too. */
    private fun connect(home: MainActivity, connected: Boolean) {
        val server = ServerModel("F1", "vless://u@127.0.0.1:${socket.localPort}?x#F1")
        // Publishes a location whose only server, at index 0, is the one above; its link points at
        // the test's own silent socket on this machine.
        EventRelay.publisher.onNext(PassServerData(LocationModel("Germany", "", listOf(server)), 0))
        // With connected false this returns as soon as the view model reports running, which
        // leaves the screen in its connecting state.
        assertTrue(TestHost.await { home.mainViewModel.isRunning.value == true && (!connected || home.isUiOnConnectedState) })
    }

    /**
     * Shared by the three smart splash tests and spread into backendWith's vararg.
     */
    private val smart = arrayOf<Pair<String, Any>>(
        "SMART_ACTIVE" to true, "FOREIGN_SMART" to true,
        "INT_SMART_DISCONNECT_ACTIVE" to true, "INT_SMART_DISCONNECT_INTERVAL" to 0,
    )

    @Test
    fun smartSplashShowsItsAdThenTheConnectButtonShowsTheCachedDisconnectAd() {
        backendWith(true, *smart)
        start(SecondSplashActivity::class.java)
        val home = follow(MainActivity::class.java)
        // Exactly one ad is shown during the splash, and its kind is "smart"; a second ad would
        // make the list longer.
        assertEquals(listOf("smart"), events("ad_shown").map { it.getString("kind") })
        // The disconnect ad was loaded during the splash and waits in InterstitialHolder for the
        // home screen.
        assertEquals(1, events("SmartDisconnectAd Loaded20.0").size)
        assertNotNull(InterstitialHolder.interstitialAd)

        home.mainBinding!!.btnConnect.performClick()
        // The press shows the cached ad at once; settle then lets its dismissal run.
        assertEquals(1, events("IntConAdShowedFullScreenContent20.0").size)
        TestHost.settle()
        // Dismissed: the cached ad is gone and the "StartSMDAction" event starts the auto-connect.
        assertNull(InterstitialHolder.interstitialAd)
        assertNotNull(home.autoConnectDialog)
        assertTrue(TestHost.await { home.isUiOnConnectedState })
    }

    @Test
    fun smartSplashWithoutFillRetriesThenGoesHomeWhereTheConnectButtonOpensTheServers() {
        // With no fill, every ad request the splash makes fails.
        backendWith(false, *smart)
        start(SecondSplashActivity::class.java)
        // The timeout is longer because the splash keeps retrying before it opens home.
        val home = follow(MainActivity::class.java, 40000)
        // Two or more events named "20.0" show that more than one attempt was made.
        assertTrue(events("20.0").size >= 2)
        assertNull(InterstitialHolder.interstitialAd)
        home.mainBinding!!.btnConnect.performClick()
        // With no cached ad, the connect button goes straight to the server list.
        assertEquals(ServerActivity::class.java.name, nextStarted())
    }

    @Test
    fun smartSplashPollGivesUpAfterThirteenChecks() {
        backendWith(false, *smart)
        val splash = start(SecondSplashActivity::class.java)
        // After one second of looper time the splash shows its answer text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(splash.getString(R.string.splash_smart_answer), splash.binding.tvAnswer.text.toString())
        // checking starts true, and checks is shared by every task below, so their counts add up
        // across runs.
        val checking = Ref.BooleanRef().apply { element = true }
        val checks = Ref.IntRef()
        // Twelve runs on the shared counter, after which the app has started nothing yet.
        repeat(12) { SmartSplashAdTask(checking, splash, checks, Ref.BooleanRef()).run() }
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(nextStarted())
        // The thirteenth run starts home and sets checking to false, which ends the poll.
        SmartSplashAdTask(checking, splash, checks, Ref.BooleanRef()).run()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, nextStarted())
        assertFalse(checking.element)
    }

    /** The connect button pressed while the socket is up and the home screen still connecting. */
    private fun pressConnectWhileConnecting(fill: Boolean) {
        backendWith(fill)
        val home = start(MainActivity::class.java)
        connect(home, connected = false)
        assertTrue(home.isOnConnectingState)
        // The press comes while the connection is still being made, which takes the
        // InterstitialHolder.loadAndShow path.
        home.mainBinding!!.btnConnect.performClick()
        TestHost.settle()
        assertTrue(TestHost.await { home.isUiOnConnectedState })
    }

    @Test
    fun loadAndShowShowsTheSmartDisconnectAdThenTheConnectionCompletes() {
        pressConnectWhileConnecting(fill = true)
        assertEquals(1, events("SmartDisconnectAd Loaded20.0").size)
        // The session is cleared once the ad has been shown and closed.
        assertNull(InterstitialHolder.activeSession)
    }

    @Test
    fun loadAndShowWithoutFillTellsTheUserAndTheConnectionCompletes() {
        pressConnectWhileConnecting(fill = false)
        // The toast carries the load error's message.
        assertTrue(ShadowToast.showedToast("Ad failed to load: No fill"))
    }

    @Test
    fun appOpenAdCoversTheSplashThenOpensHome() {
        backendWith(true, "APP_OPEN_AD_UNIT" to "ca-app-pub-3940256099942544/9257395921")
        // The backend is slow to answer the splash's check (a socket that never replies), so the
        // ad is ready while the splash still waits.
        AppContainer.setBaseUrl("http://127.0.0.1:${socket.localPort}/")
        val splash = start(SplashActivity::class.java)
        // Two seconds of looper time let the ad load, show and be dismissed while the splash's
        // backend request still hangs on the silent socket.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        for (name in listOf("AppOpenAdLoaded20.0", "AppOpenAdShowedFullScreenContent20.0", "AppOpenAdDismissedFullScreenContent20.0"))
            // The event name is the assertion's message, so a failure names the missing event.
            assertEquals(name, 1, events(name).size)
        assertTrue(splash.isFinishing)
        assertEquals(MainActivity::class.java.name, nextStarted())
    }

    @Test
    fun appOpenAdWithoutFillLeavesTheSplashToOpenHome() {
        backendWith(false, "APP_OPEN_AD_UNIT" to "ca-app-pub-3940256099942544/9257395921")
        start(SplashActivity::class.java)
        follow(MainActivity::class.java)
        // Lets 1500 ms of app time pass, so the failed load gets reported before the checks.
        TestHost.settle(1500)
        assertTrue(events("AppOpenAdFailedToLoad20.0").isNotEmpty())
        assertTrue(events("AppOpenAdShowedFullScreenContent20.0").isEmpty())
    }

    /** Home with the rewarded interstitial on: connected, the reward icon shown and pressed. */
    private fun pressRewardIcon(fill: Boolean) {
        backendWith(fill, "SHOW_ADMOB_ADS" to true, "REW_ACTIVE" to true)
        val home = start(MainActivity::class.java)
        TestHost.settle()
        // With fill the ad is loaded during startup and cached; without it, exactly one load
        // failure is logged.
        assertEquals(fill, InterstitialHolder.rewardedInterstitialAd != null)
        assertEquals(if (fill) 0 else 1, events("RewIntDisAdFailedToLoad20.0").size)
        connect(home, connected = true)
        // The connection timer's first tick, as ConnectionTimerService sends it.
        TestHost.app.sendBroadcast(Intent(ConnectionTimerService.TIMER_UPDATED).putExtra(ConnectionTimerService.TIME_EXTRA, 1))
        TestHost.settle()
        // The reward icon appears only after the timer tick above has been handled.
        assertEquals(View.VISIBLE, home.mainBinding!!.icReward.visibility)
        home.mainBinding!!.icReward.performClick()
        // Lets 5100 ms of app time pass after the press, running services and posted tasks, before
        // the callers assert.
        TestHost.settle(5100)
    }

    @Test
    fun rewardedInterstitialLoadedAtStartIsShownFromTheRewardIcon() {
        pressRewardIcon(fill = true)
        assertEquals(1, events("RewIntDisAdShowedFullScreenContent20.0").size)
        assertTrue(events("ad_shown").any { it.getString("kind") == "reward" })
        // The earned reward is stored as 3600 under USER_CONNECTION_LIMIT_INCREASED.
        assertEquals(3600, Key.USER_CONNECTION_LIMIT_INCREASED.getInt())
    }

    @Test
    fun rewardIconWithoutFillTellsTheUser() {
        pressRewardIcon(fill = false)
        assertEquals("This option is not available for now!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun nativeBannerEventsAreRecorded() {
        // No backend or reset is needed here; only the listener's own events are checked.
        FirebaseAnalytics.events.clear()
        val listener = NativeBannerAdListener()
        listener.onAdLoaded()
        listener.onAdImpression()
        listener.onAdClicked()
        // A load error with code 3, message "No fill" and domain "ads".
        listener.onAdFailedToLoad(LoadAdError(3, "No fill", "ads"))
        assertEquals(
            listOf("NatDisDialogAdLoaded20.0", "NatDisDialogAdImpression20.0", "NatDisDialogAdClicked20.0", "NatDisDialogAdFailedToLoad20.0"),
            FirebaseAnalytics.events.map { it.first },
        )
        // The failure detail is built as domain, then code, then message.
        assertEquals("domain: ads, code: 3, message: No fill", events("NatDisDialogAdFailedToLoad20.0")[0].getString("detail"))
    }
}
