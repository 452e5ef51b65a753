/*
 * Runs the home screen from a stored location to a running tunnel and back under Robolectric. It
 * checks the state text, the timer, the speed row, the ping loading dialog and each way a
 * connection ends. Each test starts from TestHost.reset and ServerListManager.reset, stores a
 * location whose one server points at a local ServerSocket, builds MainActivity and clicks
 * connect. reply plays the core service's answers, and sent counts what the activity asked of it;
 * both travel as V2RayServiceManager broadcasts. TestHost.settle advances the main looper so the
 * activity's delayed steps run before assertions, and tearDown destroys every built activity and
 * closes the socket.
 */
package com.oblavel.bitbak2024.app.ui.home

import android.app.Activity
import android.app.Service
import android.os.Looper
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.server.PassServerData
import app.server.EventRelay
import backend.BackendServer
import coil.request.SuccessResult
import coil.util.CoilUtils
import com.google.gson.Gson
import com.oblavel.bitbak2024.R
import com.oblavel.bitbak2024.ShadowVpnBuilder
import com.oblavel.bitbak2024.TestHost
import com.oblavel.bitbak2024.app.dto.LocationModel
import com.oblavel.bitbak2024.app.dto.ServerModel
import com.oblavel.bitbak2024.app.services.ConnectionTimerService
import com.oblavel.bitbak2024.app.ui.connected.ConnectedActivity
import com.oblavel.bitbak2024.app.v2ray.service.V2RayServiceManager
import com.oblavel.bitbak2024.app.v2ray.service.V2RayVpnService
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences.Key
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import servers.ServerListManager
import java.net.ServerSocket

/**
 * The home screen connects the saved location and disconnects it: MainButtonClickListener,
 * MainActivity's receivers, MainActivityRunnable, the VPN and timer services.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class HomeConnectTest {
    /**
     * Port 0 lets the system pick a free port; the server address below embeds localPort, so the
     * configured endpoint really listens for the whole test.
     */
    private val server = ServerSocket(0)
    /**
     * Every controller a test builds is collected here so tearDown can destroy it and no activity
     * outlives its test.
     */
    private val controllers = ArrayList<ActivityController<*>>()
    /**
     * A var so a test can point the flag at the local backend before the location is built and
     * saved.
     */
    private var flagUrl = "flag.svg"
    /**
     * A getter, not a stored value: each read builds a fresh LocationModel from the current
     * flagUrl and port, so the saved JSON and the address compared later always agree.
     */
    private val location
        get() = LocationModel("Germany", flagUrl, listOf(ServerModel("Frankfurt 1", "vless://u@127.0.0.1:${server.localPort}#F1")))

    @Before
    fun setUp() {
        TestHost.reset()
        ServerListManager.reset()
    }

    @After
    fun tearDown() {
        controllers.forEach { it.destroy() }
        server.close()
    }

    /**
     * setup runs create, start and resume; the settle afterwards drains what onCreate posted to
     * the main looper.
     */
    private fun start(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).also { controllers += it }.setup().get().also { TestHost.settle() }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.state() = text(R.id.connectionStateText)
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun MainActivity.connected() = state() == getString(R.string.state_connected)
    private fun MainActivity.disconnected() = state() == getString(R.string.state_disconnected)
    /**
     * Counts broadcasts the activity sent on the service action whose "key" extra equals key; a
     * missing extra reads as 0.
     */
    private fun sent(key: Int) = TestHost.broadcasts(V2RayServiceManager.ACTION_SERVICE).count { it.getIntExtra("key", 0) == key }
    /**
     * Answers as the core service would: sendToActivity broadcasts key and content to the
     * activity, and settle delivers it.
     */
    private fun reply(key: Int, content: String? = null) {
        V2RayServiceManager.sendToActivity(TestHost.app, key, content)
        TestHost.settle()
    }

    private fun broadcast(intent: Intent) {
        // setPackage restricts the broadcast to the app's own package before it is sent.
        TestHost.app.sendBroadcast(intent.setPackage(TestHost.app.packageName))
        TestHost.settle()
    }

    /**
     * Fakes one ConnectionTimerService update carrying the elapsed seconds in TIME_EXTRA.
     */
    private fun tick(seconds: Int) = broadcast(Intent(ConnectionTimerService.TIMER_UPDATED).putExtra(ConnectionTimerService.TIME_EXTRA, seconds))

    /** What picking the location left stored (MainActivityCallbacks 1) when the app ended with the tunnel up. */
    private fun saveLocation() {
        Key.SELECTED_LOCATION.setString(Gson().toJson(location))
        Key.SELECTED_LOCATION_SERVER_INDEX.setInt(0)
        // CONNECTION_STATUS false makes the next start open disconnected instead of restoring a
        // connected screen.
        Key.CONNECTION_STATUS.setBoolean(false)
        // Stores the server's config in the list manager so the connect path finds it under the
        // saved index 0.
        ServerListManager.importConfig(location.servers[0].address)
    }

    /** The saved location, the home screen, its connect button: the tunnel comes up. */
    private fun connect(): MainActivity {
        saveLocation()
        val home = start()
        home.click(R.id.btnConnect)
        // The connected state follows the tunnel's start by about a second; 1100 ms covers it with
        // a margin.
        TestHost.settle(1100)
        return home
    }

    /**
     * SHOW_ADMOB_ADS and LOAD_ADS_BY_VPN are always set; extra keys add further switches for a
     * single test.
     */
    private fun adsOn(vararg keys: Key) = (listOf(Key.SHOW_ADMOB_ADS, Key.LOAD_ADS_BY_VPN) + keys).forEach { it.setBoolean(true) }

    @Test
    fun connectButtonAsksConsentAndConnectsTheSavedLocation() {
        saveLocation()
        val home = start()
        val consent = Intent("consent")
        // VpnService.prepare now returns this intent, so the click has to ask for consent before
        // anything connects.
        ShadowVpnService.setPrepareResult(consent)
        home.click(R.id.btnConnect)
        // The state turns to connecting on the click itself, before the consent has been answered.
        assertEquals(home.getString(R.string.state_connecting), home.state())
        // Drains activities started for a result until the consent intent shows up; first throws
        // if the sequence ends without it.
        val asked = generateSequence { shadowOf(home).nextStartedActivityForResult }.first { it.intent.action == "consent" }
        // RESULT_OK hands the consent back as if the user had agreed, which lets the connect
        // continue.
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, null)
        TestHost.settle(1100)
        // The core received the stored server's address unchanged as its config.
        assertEquals(location.servers[0].address, V2RayServiceManager.v2rayPoint.configureFileContent)
        assertTrue(home.connected())
        val shown = home.text(R.id.tvTimer)
        // Timer texts have fixed-width digits, so a string comparison orders them like times:
        // "00:00:01" > "00:00:00". await waits in real time for at least one tick.
        assertTrue(TestHost.await { home.text(R.id.tvTimer) > shown })
    }

    @Test
    fun connectedActivityShowsTheSavedLocationAndSharesOrCloses() {
        val backend = BackendServer.start()
        // The flag now has a real URL on the local backend for Coil to load.
        flagUrl = backend.url + "flags/de.svg"
        adsOn()
        connect()
        // With ads loaded through the VPN, connecting opens ConnectedActivity; its intent is
        // picked out of everything the app started.
        val opened = generateSequence { shadowOf(TestHost.app).nextStartedActivity }
            .first { it.component?.className == ConnectedActivity::class.java.name }
        // Built from that exact intent so its name and flag extras reach the screen.
        val screen = Robolectric.buildActivity(ConnectedActivity::class.java, opened).also { controllers += it }.setup().get()
        assertEquals("Germany", screen.findViewById<TextView>(R.id.tvName).text.toString())
        val flag = screen.findViewById<ImageView>(R.id.ivFlag)
        // Passes once Coil's last result for the ImageView is a success whose request data is the
        // flag URL.
        assertTrue(TestHost.await { (CoilUtils.result(flag) as? SuccessResult)?.request?.data == flagUrl })
        backend.stop()
        screen.findViewById<View>(R.id.btnShare).performClick()
        val share = generateSequence { shadowOf(TestHost.app).nextStartedActivity }
            .first { it.action == Intent.ACTION_CHOOSER }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(Key.GOOGLE_PLAY_LINK.getString()!!))
        screen.findViewById<View>(R.id.btnClose).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun disconnectDialogCancelKeepsAndOkStopsTheTunnel() {
        val home = connect()
        // While connected, the same button opens the disconnect dialog instead of connecting
        // again.
        home.click(R.id.btnConnect)
        // The secondary view is the dialog's cancel: the tunnel must keep running.
        home.rDisconnectDialogBinding.secondaryView.performClick()
        TestHost.settle()
        assertFalse(home.disconnectDialog!!.isShowing)
        assertTrue(home.connected() && V2RayServiceManager.v2rayPoint.isRunning)
        // Right after a tick, so that none is on its way while the timer stops.
        val shown = home.text(R.id.tvTimer)
        assertTrue(TestHost.await { home.text(R.id.tvTimer) != shown })
        home.click(R.id.btnConnect)
        // The primary view confirms, stopping the core, resetting the timer text and stopping the
        // timer service.
        home.rDisconnectDialogBinding.primaryView.performClick()
        TestHost.settle()
        assertFalse(V2RayServiceManager.v2rayPoint.isRunning)
        assertTrue(home.disconnected())
        assertEquals("00:00:00", home.text(R.id.tvTimer))
        assertNull(TestHost.service(ConnectionTimerService::class.java))
    }

    @Test
    fun cancelWhileConnectingReturnsToDisconnected() {
        saveLocation()
        val home = start()
        // The consent is left pending so the activity stays in its connecting state.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        home.click(R.id.btnConnect)
        home.click(R.id.btnConnecting)
        // The connecting button opens a confirm dialog; its confirm button abandons the attempt.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirmButton).performClick()
        TestHost.settle()
        assertTrue(home.disconnected())
    }

    @Test
    fun connectionEndsAtTheLimit() {
        Key.USER_CONNECTION_LIMIT.setInt(10)
        // Both limits are small, so the automatic stop falls well inside the 10000 ms await below.
        Key.USER_CONNECTION_LIMIT_INCREASED.setInt(10)
        val home = connect()
        assertTrue(home.connected())
        assertTrue(TestHost.await(10000) { home.disconnected() })
        assertFalse(V2RayServiceManager.v2rayPoint.isRunning)
    }

    @Test
    fun speedOfTheTunnelIsShown() {
        val home = connect()
        // After a second the speed row is visible, starting at "0B/s".
        TestHost.settle(1000)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.layoutSpeed).visibility)
        assertEquals("0B/s", home.text(R.id.tvDownloadSpeed))
        broadcast(Intent("rob2vpnPublishDownloadUploadSpeedIntentFilter")
            .putExtra("downloadSpeedText", "↓ 1.5 MB/s").putExtra("uploadSpeedText", "↑ 20 KB/s"))
        // The activity drops the arrows and spaces from the broadcast texts: "↓ 1.5 MB/s" becomes
        // "1.5MB/s".
        assertEquals(listOf("1.5MB/s", "20KB/s"), listOf(home.text(R.id.tvDownloadSpeed), home.text(R.id.tvUploadSpeed)))
    }

    @Test
    fun pingShowsItsToastOnceThenTheConnectionCompletes() {
        // INT_CON_ACTIVE and CONNECTION_PING make the connect wait in a loading dialog while a
        // ping is measured.
        adsOn(Key.INT_CON_ACTIVE, Key.CONNECTION_PING)
        val home = connect()
        assertTrue(home.intConLoadingDialog!!.isShowing)
        assertTrue(ShadowToast.getTextOfLatestToast().matches(Regex("Ping: \\d+ ms")))
        // 2500 ms lets the dialog close and the connection complete.
        TestHost.settle(2500)
        assertFalse(home.intConLoadingDialog!!.isShowing)
        assertTrue(home.connected())
        // Exactly one toast: the ping result is reported once even though the connect passes
        // several steps.
        assertEquals(1, ShadowToast.shownToastCount())
    }

    /** The connect-loading dialog as the start receiver shows it; the test answers for the core service. */
    private fun loadingDialog(): MainActivity {
        val home = start()
        // The start success and then the service's start broadcast together bring up the
        // connect-loading dialog.
        reply(V2RayServiceManager.MSG_STATE_START_SUCCESS)
        broadcast(Intent("rob2vpnStartV2rayServiceAndShowNotificationIntentFilter"))
        return home
    }

    private fun MainActivity.status() = intConLoadingDialog!!.findViewById<TextView>(R.id.statusView).text.toString()

    @Test
    fun pingRetriesFailuresFourTimesAndFailsFrom8000Ms() {
        adsOn(Key.INT_CON_ACTIVE, Key.CONNECTION_PING)
        val first = loadingDialog()
        val connecting = first.status()
        // "-1" and "0" both count as failed pings, and each failure asks for a new measurement;
        // with the first request that makes five.
        listOf("-1", "0", "-1", "0").forEach { reply(V2RayServiceManager.MSG_MEASURE_DELAY_SUCCESS, it) }
        assertEquals(5, sent(V2RayServiceManager.MSG_MEASURE_DELAY))
        assertEquals(connecting, first.status())
        // The fifth failure asks for nothing more; the status turns to the failure text instead.
        reply(V2RayServiceManager.MSG_MEASURE_DELAY_SUCCESS, "-1")
        assertEquals(5, sent(V2RayServiceManager.MSG_MEASURE_DELAY))
        assertEquals("Oops! Connection Failed!", first.status())

        // The first activity is destroyed first so that only the second receives the replies that
        // follow.
        controllers.removeAt(0).destroy()
        val home = loadingDialog()
        // 7999 ms is accepted: the ping toast appears and the status stays on connecting.
        reply(V2RayServiceManager.MSG_MEASURE_DELAY_SUCCESS, "7999")
        assertEquals(home.getString(R.string.ping_result, 7999), ShadowToast.getTextOfLatestToast())
        assertEquals(connecting, home.status())
        // 8000 ms already counts as a failure, so the limit is inclusive.
        reply(V2RayServiceManager.MSG_MEASURE_DELAY_SUCCESS, "8000")
        assertEquals("Oops! Connection Failed!", home.status())
        // Two seconds after the failure the dialog closes and the screen returns to disconnected.
        TestHost.settle(2000)
        assertFalse(home.intConLoadingDialog!!.isShowing)
        assertTrue(home.disconnected())
    }

    @Test
    fun reopeningWhileTheCoreRunsRestoresTheConnectedScreen() {
        start()
        // The pick stores the location and connects; its config is stored first, so that the VPN's
        // start does not race the pick's import (ConfigTask on an IO thread).
        ServerListManager.importConfig(location.servers[0].address)
        // The same event a pick on the server list publishes: the location and its server index 0.
        EventRelay.publisher.onNext(PassServerData(location, 0))
        TestHost.settle(1100)
        // The home screen goes away while the core keeps running.
        controllers.removeAt(0).destroy()
        // A new home screen reads the running core back and restores the connected state with the
        // location's names.
        val home = start()
        assertTrue(home.connected())
        assertEquals(listOf("Germany", "Frankfurt 1"), listOf(home.text(R.id.tvCountryName), home.text(R.id.tvServerName)))
        assertEquals(true, home.mainViewModel.isRunning.value)
    }

    @Test
    @Suppress("DEPRECATION")
    fun leavingAndReturningWhileConnectedKeepsTheConnectionAsItIs() {
        val home = connect()
        val count = Key.CONNECTION_COUNT.getInt()
        // A full pause, stop, start and resume cycle must neither reconnect nor count another
        // connection.
        controllers[0].pause().stop().start().resume()
        TestHost.settle()
        assertTrue(home.connected())
        assertEquals(count, Key.CONNECTION_COUNT.getInt())
        // Back sends the app to the background without closing the home screen.
        home.onBackPressed()
        assertFalse(home.isFinishing)
        assertTrue(V2RayServiceManager.v2rayPoint.isRunning)
    }

    @Test
    fun timerServiceStartedAgainCountsOnlyFromItsNewStart() {
        // The service is driven directly, without an activity, through its own onStartCommand.
        val timer = Robolectric.buildService(ConnectionTimerService::class.java).create().get()
        fun start(from: Int, id: Int) =
            timer.onStartCommand(Intent(TestHost.app, ConnectionTimerService::class.java).putExtra(ConnectionTimerService.TIME_EXTRA, from), 0, id)
        start(5, 1)
        Thread.sleep(200)
        // A second start from 100 while the first, from 5, is still counting.
        start(100, 2)
        Thread.sleep(200)
        // Counting begins 200 ms after the restart, so only ticks after it are examined.
        val before = TestHost.broadcasts(ConnectionTimerService.TIMER_UPDATED).size
        Thread.sleep(2100)
        timer.onDestroy()
        val counts = TestHost.broadcasts(ConnectionTimerService.TIMER_UPDATED).drop(before).map { it.getIntExtra(ConnectionTimerService.TIME_EXTRA, 0) }
        // The ticks must be consecutive and above 100: only the second start's counter runs, and
        // the first one's never interleaves.
        assertTrue(counts.toString(), counts.isNotEmpty() && counts == (counts[0] until counts[0] + counts.size).toList() && counts[0] > 100)
    }

    @Test
    fun tunnelEndingByItselfShowsDisconnected() {
        val home = connect()
        // onRevoke mimics the system withdrawing the VPN, without any action by the user.
        TestHost.service(V2RayVpnService::class.java)!!.onRevoke()
        TestHost.settle()
        assertTrue(home.disconnected())
        // About a second and a half later the home screen finishes; a new one opens disconnected.
        TestHost.settle(1500)
        assertTrue(home.isFinishing)
        assertTrue(start().disconnected())
    }

    @Test
    fun timerShowsHoursMinutesSecondsWithinADayAndStopsFiveSecondsBeforeTheLimit() {
        Key.USER_CONNECTION_LIMIT.setInt(100000)
        val home = start()
        tick(3725)
        // 3725 s = 1 h 2 min 5 s.
        assertEquals("01:02:05", home.text(R.id.tvTimer))
        tick(90000)
        // 90000 s = 25 h; hours wrap at 24, so 25 shows as "01".
        assertEquals("01:00:00", home.text(R.id.tvTimer))
        tick(100000 - 6)
        // With a limit of 100000, a tick six seconds before it sends no stop.
        assertEquals(0, sent(V2RayServiceManager.MSG_STATE_STOP))
        tick(100000 - 5)
        // The tick five seconds before the limit sends exactly one stop to the service.
        assertEquals(1, sent(V2RayServiceManager.MSG_STATE_STOP))
    }
}
