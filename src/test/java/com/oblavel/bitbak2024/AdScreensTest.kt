package com.oblavel.bitbak2024

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.server.CustomServerHolder
import app.server.PassServerData
import app.server.EventRelay
import backend.BackendServer
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.google.android.gms.ads.AdsStandIn
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.oblavel.bitbak2024.app.dto.LocationModel
import com.oblavel.bitbak2024.app.dto.ServerModel
import com.oblavel.bitbak2024.app.model.CustomServer
import com.oblavel.bitbak2024.app.ui.ConnectingActivity
import com.oblavel.bitbak2024.app.ui.DisConnectingActivity
import com.oblavel.bitbak2024.app.ui.connected.ConnectedActivity
import com.oblavel.bitbak2024.app.ui.home.MainActivity
import com.oblavel.bitbak2024.app.ui.splash.SplashActivity
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences
import container.AppContainer
import java.net.ServerSocket
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The ad screens around connect, disconnect and reward, each with the ad filled and without, on
 * settings the splash fetched from the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class AdScreensTest {
    /**
     * Every activity built by start is kept here so that tearDown can close them all.
     */
    private val controllers = ArrayList<ActivityController<out Activity>>()
    private val server = ServerSocket(0)

    @Before
    fun setUp() {
        TestHost.reset()
        // Analytics events from an earlier test are dropped, so events() and adShown see only this
        // test's events.
        FirebaseAnalytics.events.clear()
    }

    @After
    fun tearDown() {
        // Each controller is closed newest first inside runCatching, so one that fails to close
        // neither stops the rest nor hides the test's own result.
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        server.close()
    }

    /** Runs the splash against the backend stand-in serving [settings] (ads on), as the app gets them. */
    private fun settings(vararg settings: Pair<String, Any>) {
        val file = TestHost.backendData {
            // SHOW_ADMOB_ADS true is added first and the test's pairs after it, so a pair with the
            // same key replaces it. Each value goes through Gson.toJsonTree.
            val stored = getAsJsonObject("settings")
            (listOf<Pair<String, Any>>("SHOW_ADMOB_ADS" to true) + settings).forEach { (k, v) -> stored.add(k, Gson().toJsonTree(v)) }
        }
        val backend = BackendServer.start(dataFile = file)
        try {
            AppContainer.setBaseUrl(backend.url)
            val shadowApp = shadowOf(TestHost.app)
            // Activities started earlier are drained, so the next one read is the one this splash
            // starts.
            while (shadowApp.nextStartedActivity != null) continue
            start(SplashActivity::class.java, null)
            var next: Intent? = null
            // Waits, up to the 10000 limit, for the splash to fetch its settings and start its
            // next screen, which must be the home screen.
            assertTrue(TestHost.await(10000) { next = shadowApp.nextStartedActivity; next != null })
            assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        } finally {
            backend.stop()
        }
    }

    /** Starts [type]; unless [idle], nothing it posts has run yet. */
    private fun <T : Activity> start(type: Class<T>, intent: Intent?, idle: Boolean = true): T {
        val controller = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume()
        controllers += controller
        if (idle) controller.visible()
        return controller.get()
    }

    /** The activity the app started last, which must be of [type], started as the app asked. */
    private fun <T : Activity> follow(type: Class<T>, idle: Boolean = true): T {
        var intent: Intent? = null
        // The home screen's notification-permission request is not one of the app's own screens.
        TestHost.await { intent = generateSequence { shadowOf(TestHost.app).nextStartedActivity }.firstOrNull { it.component != null }; intent != null }
        assertEquals(type.name, intent?.component?.className)
        // The activity is built with the app's own intent, so its extras are those the app sent.
        return start(type, intent, idle)
    }

    /**
     * The home screen is settled, so its start-up work is done before the test acts.
     */
    private fun home(): MainActivity = start(MainActivity::class.java, null).also { TestHost.settle() }

    private fun pickLocation() {
        // A one-server location whose config points at the local socket. The home screen receives
        // the pick through EventRelay, not through a click.
        val location = LocationModel("Germany", "", listOf(ServerModel("F1", "vless://u@127.0.0.1:${server.localPort}?x#F1")))
        EventRelay.publisher.onNext(PassServerData(location, 0))
    }

    private fun state(home: MainActivity) = home.findViewById<TextView>(R.id.connectionStateText).text.toString()

    private fun connected(home: MainActivity) = TestHost.await(10000) { state(home) == home.getString(R.string.state_connected) }

    private fun events() = FirebaseAnalytics.events.map { it.first }

    /**
     * An ad counts as shown only when an ad_shown event carries a kind extra that matches, such as
     * connect, disconnect or reward.
     */
    private fun adShown(kind: String) = FirebaseAnalytics.events.any { it.first == "ad_shown" && it.second?.getString("kind") == kind }

    private fun pickCustomServer() {
        EventRelay.publisher.onNext(CustomServerHolder(CustomServer("Mine", "flags/de.svg", config = "vless://u@127.0.0.1:${server.localPort}?x#Mine")))
    }

    /** The home screen's connect button, then OK in its disconnect dialog. */
    private fun disconnect(home: MainActivity) {
        home.findViewById<View>(R.id.btnConnect).performClick()
        TestHost.settle()
        // The latest dialog is the one the connect button just opened while connected, and
        // primaryView is its OK.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.primaryView).performClick()
        TestHost.settle()
    }

    /** One second of the connection as ConnectionTimerService tells it. */
    private fun tick() {
        TestHost.app.sendBroadcast(Intent("com.robvpn.robvpn2024.timerUpdated").putExtra("com.robvpn.robvpn2024.timeExtra", 5))
        TestHost.settle()
    }

    private fun disconnected(home: MainActivity) = TestHost.await(10000) { state(home) == home.getString(R.string.state_disconnected) }

    @Test
    fun connectInterstitialBeforeTheTunnel() {
        // With LOAD_ADS_BY_VPN off, the connect ad runs on ConnectingActivity before the tunnel is
        // up.
        settings("INT_CON_ACTIVE" to true)
        val home = home()
        // The same home screen runs both rounds, first with an ad that fills, then with none.
        for (fill in listOf(true, false)) {
            AdsStandIn.fill = fill
            FirebaseAnalytics.events.clear()
            pickLocation()
            TestHost.settle()
            val connecting = follow(ConnectingActivity::class.java)
            // ConnectingActivity gets the picked server's address as its Config extra.
            assertEquals(home.savedLocation!!.servers[0].address, connecting.intent.getStringExtra("Config"))
            TestHost.settle()
            val binding = connecting.binding!!
            // Once settled, the screen reads ready and shows its action button.
            assertEquals(connecting.getString(R.string.scr_ready), binding.statusText.text.toString())
            assertEquals(View.VISIBLE, binding.actionButton.visibility)
            binding.actionButton.performClick()
            TestHost.settle()
            // Clicking the button closes the screen. The ad shows only when it filled, and the
            // connection follows either way.
            assertTrue(connecting.isFinishing)
            assertEquals(fill, adShown("connect"))
            assertTrue(connected(home))
            // Each round ends disconnected, so the next round starts from the same state.
            disconnect(home)
            assertTrue(disconnected(home))
        }
    }

    @Test
    fun connectingScreenCancelAndShare() {
        settings("INT_CON_ACTIVE" to true)
        val home = home()
        // Cancel while the ad still loads: the stop dialog; its cancel keeps the screen, its OK stops.
        pickLocation()
        TestHost.settle()
        // The screen is not idled, so it is still loading its ad and not ready when cancel is
        // pressed.
        var connecting = follow(ConnectingActivity::class.java, idle = false)
        assertFalse(connecting.readyToConnect)
        connecting.binding!!.cancelButton.performClick()
        var dialog = ShadowDialog.getLatestDialog()
        assertEquals(connecting.getString(R.string.do_you_want_to_disconnect), dialog.findViewById<TextView>(R.id.messageView).text.toString())
        // secondaryView is the dialog's cancel, which closes the dialog and leaves the screen
        // open.
        dialog.findViewById<View>(R.id.secondaryView).performClick()
        assertFalse(dialog.isShowing || connecting.isFinishing)
        connecting.binding!!.cancelButton.performClick()
        dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.primaryView).performClick()
        TestHost.settle()
        assertTrue(connecting.isFinishing)
        // OK sent exactly one stop broadcast.
        assertEquals(1, TestHost.broadcasts("rob2vpnStopV2rayServiceAndDisconnectIntentFilter").size)
        assertTrue(disconnected(home))
        // Share, then cancel once ready: the screen goes idle and the stop broadcast goes out.
        pickLocation()
        TestHost.settle()
        connecting = follow(ConnectingActivity::class.java)
        TestHost.settle()
        connecting.binding!!.shareButton.performClick()
        // The share chooser wraps the real share intent, whose text ends with the store link.
        val chooser = shadowOf(TestHost.app).nextStartedActivity
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(AppPreferences.Key.GOOGLE_PLAY_LINK.getString()!!))
        connecting.binding!!.cancelButton.performClick()
        // Cancel on a ready screen opens no dialog; the screen finishes at once and shows its idle
        // layout.
        assertTrue(connecting.isFinishing && connecting.idleLayoutShown)
        // Broadcasts are counted across the whole test, so two means this cancel added one, and a
        // connect broadcast was never sent.
        assertEquals(2, TestHost.broadcasts("rob2vpnStopV2rayServiceAndDisconnectIntentFilter").size)
        assertTrue(TestHost.broadcasts("rob2vpnconnectV2rayBroadCastIntentFilter").isEmpty())
        assertTrue(disconnected(home))
    }

    @Test
    fun connectInterstitialThroughTheTunnel() {
        // LOAD_ADS_BY_VPN on: the connect ad is requested after the connection is up.
        settings("INT_CON_ACTIVE" to true, "LOAD_ADS_BY_VPN" to true)
        val home = home()
        // ConnectedActivity names the picked custom server or location, after the ad and without one.
        val picks = listOf(::pickCustomServer to ("Mine" to "flags/de.svg"), ::pickLocation to ("Germany" to ""))
        // Four rounds, each fill state with each kind of pick. shown holds the name and flag
        // extras that ConnectedActivity should get.
        for (fill in listOf(true, false)) for ((pick, shown) in picks) {
            AdsStandIn.fill = fill
            FirebaseAnalytics.events.clear()
            pick()
            assertTrue(connected(home))
            // The load request is logged whether or not an ad fills.
            assertTrue("IntConReqLoad20.0" in events())
            assertEquals(fill, adShown("connect"))
            // The loading dialog must be closed once connected, whether or not the ad showed.
            assertFalse(home.intConLoadingDialog?.isShowing == true)
            val extras = shadowOf(TestHost.app).nextStartedActivity
            assertEquals(ConnectedActivity::class.java.name, extras.component!!.className)
            assertEquals(shown, extras.getStringExtra("name") to extras.getStringExtra("flag"))
            disconnect(home)
            assertTrue(disconnected(home))
        }
        // With the ping on, the connect delay (ConnectDelayRunnable) completes the connection before any ad loads.
        settings("INT_CON_ACTIVE" to true, "LOAD_ADS_BY_VPN" to true, "CONNECTION_PING" to true, "CONNECT_DELAY" to 0)
        // CONNECT_DELAY 0 with the ping on, and a fill that would show an ad if one were
        // requested.
        AdsStandIn.fill = true
        FirebaseAnalytics.events.clear()
        pickCustomServer()
        assertTrue(connected(home))
        // Settling well past the connection shows that no load was requested later either.
        TestHost.settle(2500)
        assertFalse("IntConReqLoad20.0" in events() || adShown("connect"))
    }

    /** Connects with no connect ad, then disconnects from the home screen, the disconnect ad filled as [fill] says. */
    private fun connectThenDisconnect(home: MainActivity, fill: Boolean) {
        // The connect ad gets no fill, so only the disconnect ad, filled as asked, can show.
        AdsStandIn.fill = false
        pickLocation()
        assertTrue(connected(home))
        AdsStandIn.fill = fill
        // Events are cleared after connecting, so only the disconnect's events are checked.
        FirebaseAnalytics.events.clear()
        disconnect(home)
    }

    /** [connectThenDisconnect], then DisConnectingActivity, which the disconnect dialog opened. */
    private fun disconnectingScreen(home: MainActivity, fill: Boolean): DisConnectingActivity {
        connectThenDisconnect(home, fill)
        val screen = follow(DisConnectingActivity::class.java)
        // OK is hidden when the screen opens and becomes visible only after the 2100 settle.
        assertEquals(View.INVISIBLE, screen.binding!!.btnOK.visibility)
        assertTrue(disconnected(home))
        TestHost.settle(2100)
        assertEquals(View.VISIBLE, screen.binding!!.btnOK.visibility)
        return screen
    }

    @Test
    fun disconnectScreenShowsTheRewardedAdBeforeTheInterstitial() {
        // Both disconnect ads are on, and the rewarded one takes precedence, so the interstitial
        // is never requested.
        settings("INT_DIS_ACTIVE" to true, "REW_INT_DIS_ACTIVE" to true)
        val home = home()
        for (fill in listOf(true, false)) {
            val screen = disconnectingScreen(home, fill)
            screen.binding!!.btnOK.performClick()
            // A shown ad closes the screen when it is dismissed.
            assertEquals(!fill, screen.isFinishing)
            // Without an ad the click closed the screen already. With one, the screen closes once
            // the ad is dismissed within this settle.
            TestHost.settle()
            assertTrue(screen.isFinishing)
            assertFalse("IntDisReqload20.0" in events())
            assertEquals(fill, "RewIntDisAdShowedFullScreenContent20.0" in events())
            // A shown reward doubles the limit from 1800 to 3600; with no fill it stays at 1800.
            assertEquals(if (fill) 3600 else 1800, AppPreferences.Key.USER_CONNECTION_LIMIT_INCREASED.getInt())
            // The home screen stays disconnected throughout.
            assertEquals(home.getString(R.string.state_disconnected), state(home))
        }
    }

    @Test
    fun disconnectScreenInterstitialAndStopDialog() {
        settings("INT_DIS_ACTIVE" to true)
        val home = home()
        // With a fill, OK shows the disconnect interstitial, and the screen closes after it is
        // dismissed.
        var screen = disconnectingScreen(home, true)
        screen.binding!!.btnOK.performClick()
        TestHost.settle()
        assertTrue(screen.isFinishing)
        assertTrue("IntDisAdShowedFullScreenContent20.0" in events() && "IntDisAdDismissedFullScreenContent20.0" in events())
        // The close button asks first; its OK stops (again) and closes.
        screen = disconnectingScreen(home, false)
        screen.binding!!.btnClose.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(screen.getString(R.string.VPN_Stop_Are_You), dialog.findViewById<TextView>(R.id.messageView).text.toString())
        // Stop broadcasts are counted before OK, so the check shows OK sends one more even though
        // the tunnel is already down.
        val stops = TestHost.broadcasts("rob2vpnStopV2rayServiceAndDisconnectIntentFilter").size
        dialog.findViewById<View>(R.id.primaryView).performClick()
        assertTrue(screen.isFinishing && !dialog.isShowing)
        assertEquals(stops + 1, TestHost.broadcasts("rob2vpnStopV2rayServiceAndDisconnectIntentFilter").size)
    }

    @Test
    fun disconnectInterstitialThroughTheTunnel() {
        // The disconnect ad is requested from the home screen here, and its loading dialog must be
        // closed after 1600, filled or not.
        settings("INT_DIS_ACTIVE" to true, "LOAD_ADS_BY_VPN" to true)
        val home = home()
        for (fill in listOf(true, false)) {
            connectThenDisconnect(home, fill)
            assertTrue(disconnected(home))
            assertTrue("IntDisReqload20.0" in events())
            assertEquals(fill, adShown("disconnect"))
            TestHost.settle(1600)
            assertFalse(home.loadingDialog!!.isShowing)
        }
    }

    /** Connects with rewards on; the first connection tells of the reward, and the timer shows its icon. */
    private fun connectWithReward(home: MainActivity, aboutReward: Boolean): View {
        pickLocation()
        assertTrue(connected(home))
        // The settle gives the home screen time to open the dialog about the reward.
        TestHost.settle(1000)
        if (aboutReward) {
            val about = ShadowDialog.getLatestDialog()
            assertTrue(about.findViewById<TextView>(R.id.tvDescription).text.contains("+30 Mins"))
            about.findViewById<View>(R.id.btnOk).performClick()
            // OK closes the dialog and clears IS_FIRST_CONNECTION, so later connections do not
            // show it.
            assertFalse(about.isShowing || AppPreferences.Key.IS_FIRST_CONNECTION.getBoolean())
        }
        val icon = home.findViewById<View>(R.id.icReward)
        // One timer tick comes before the reward icon is checked as visible.
        tick()
        assertEquals(View.VISIBLE, icon.visibility)
        return icon
    }

    @Test
    fun rewardForAnIranianUser() {
        // Listing the device's own time zone in SELECTED_TIMEZONES makes this user count as
        // Iranian, as the next assertion checks.
        settings("REW_ACTIVE" to true, "SELECTED_TIMEZONES" to listOf(TimeZone.getDefault().id))
        val home = home()
        assertTrue(AppPreferences.Key.IS_IRANIAN_USER.getBoolean())
        val icon = connectWithReward(home, true)
        // No fill: the dialog tells of the failure and may now be closed by back too.
        icon.performClick()
        TestHost.settle()
        assertTrue(home.smartDialog!!.isShowing)
        // Its two pictures are loaded as GIFs.
        assertTrue(TestHost.await { listOf(home.bindingHolder!!.image1, home.bindingHolder!!.image2).all { (it as ImageView).drawable is GifDrawable } })
        assertEquals(home.getString(R.string.PoorConnection), home.bindingHolder!!.txtMessage.text.toString())
        assertEquals(home.getString(R.string.ConnectionError), home.bindingHolder!!.txtTitle.text.toString())
        // A cancelable dialog is what lets back close it after the failure.
        assertTrue(shadowOf(home.smartDialog).isCancelable)
        // The dialog's textView closes it.
        home.bindingHolder!!.textView.performClick()
        assertFalse(home.smartDialog!!.isShowing)
        // Filled: the reward doubles the base limit once, however often it is earned.
        AdsStandIn.fill = true
        icon.performClick()
        TestHost.settle()
        assertTrue(adShown("reward"))
        assertEquals(home.getString(R.string.reward_earned), ShadowToast.getTextOfLatestToast())
        assertFalse(home.smartDialog!!.isShowing)
        assertEquals(3600, AppPreferences.Key.USER_CONNECTION_LIMIT_INCREASED.getInt())
        // A second reward through onUserEarnedReward leaves the limit at 3600, that is 2 × 1800,
        // not doubled again.
        home.onUserEarnedReward(RewardItem(1, "Reward"))
        assertEquals(3600, AppPreferences.Key.USER_CONNECTION_LIMIT_INCREASED.getInt())
        // After the reward is earned, the next tick hides the icon.
        tick()
        assertEquals(View.INVISIBLE, icon.visibility)
    }

    @Test
    fun rewardForAForeignUser() {
        // Without SELECTED_TIMEZONES the user is not Iranian, so a missing ad ends in a toast
        // rather than the dialog.
        settings("REW_ACTIVE" to true)
        for (fill in listOf(true, false)) {
            // The rewarded ad is loaded when the home screen starts.
            AdsStandIn.fill = fill
            // Each round gets a new home screen, so the rewarded ad loads under that round's fill
            // setting.
            val home = home()
            assertFalse(AppPreferences.Key.IS_IRANIAN_USER.getBoolean())
            // The filled round runs first and holds the first connection ever, so the dialog about
            // the reward appears only then.
            val icon = connectWithReward(home, fill)
            icon.performClick()
            // The long settle lets the reward path finish, with an ad or without one.
            TestHost.settle(5100)
            assertFalse(home.smartDialog!!.isShowing)
            // The limit of 1800 doubles to 3600 only when the ad filled.
            assertEquals(if (fill) 3600 else 1800, AppPreferences.Key.USER_CONNECTION_LIMIT_INCREASED.getInt())
            if (!fill) assertEquals("This option is not available for now!", ShadowToast.getTextOfLatestToast())
            disconnect(home)
            assertTrue(disconnected(home))
            // The round's home screen is closed and removed here, so tearDown does not close it a
            // second time.
            controllers.removeAt(controllers.lastIndex).pause().stop().destroy()
        }
    }
}
