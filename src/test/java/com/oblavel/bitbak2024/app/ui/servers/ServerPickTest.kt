/*
 * Tests how a server reaches the tunnel: a location row, a custom server row, auto-connect and the
 * event-bus actions, each against a BackendServer the app is pointed at. dataFile writes locations
 * whose servers are loopback ports; listening keeps a port open until tearDown, while closedPort
 * frees one so nothing answers there. home resets the server list, builds MainActivity and settles
 * it; awaitTests polls in real time until every stored server carries a delay, and assertConnected
 * waits for the connected state and compares the core's config. Each test calls TestHost.reset
 * first so stored keys never leak between tests.
 */
package com.oblavel.bitbak2024.app.ui.servers

import adapters.RecyclerAdapter
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.server.StartSMDAction
import app.server.StopProxyService
import app.server.EventRelay
import backend.BackendServer
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.oblavel.bitbak2024.R
import com.oblavel.bitbak2024.ShadowVpnBuilder
import com.oblavel.bitbak2024.TestHost
import com.oblavel.bitbak2024.app.model.CustomServer
import com.oblavel.bitbak2024.app.ui.connected.ConnectedActivity
import com.oblavel.bitbak2024.app.ui.home.MainActivity
import com.oblavel.bitbak2024.app.v2ray.service.V2RayServiceManager
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences.Key
import container.AppContainer
import customservers.CustomServerViewHolder
import homescreen.pingServer
import kotlinx.coroutines.launch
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
import servers.ServerListManager
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class ServerPickTest {
    /**
     * Set by startBackend; tearDown stops it when a test started one.
     */
    private var backend: BackendServer? = null
    /**
     * The listening sockets are closed in tearDown, which frees their ports after the test.
     */
    private val sockets = mutableListOf<ServerSocket>()
    private val controllers = mutableListOf<ActivityController<*>>()

    @After
    fun tearDown() {
        controllers.forEach { it.destroy() }
        backend?.stop()
        sockets.forEach { it.close() }
    }

    private fun startBackend(dataFile: File = BackendServer.defaultDataFile()) {
        // setBaseUrl makes the app fetch its locations from this backend.
        backend = BackendServer.start(dataFile = dataFile).also { AppContainer.setBaseUrl(it.url) }
    }

    /** A data file with one location "L<i>" per port, whose one server "S<i>" is 127.0.0.1:port. */
    private fun dataFile(vararg ports: Int): File {
        // Index i names the location and server: port list (1234, 5678) gives L0/S0 on 1234 and
        // L1/S1 on 5678.
        val locations = ports.mapIndexed { i, port ->
            """{"name":"L$i","flagUrl":"flags/f$i.svg","servers":[{"name":"S$i","address":"vless://u@127.0.0.1:$port#S$i"}]}"""
        }
        return File.createTempFile("backend", ".json").apply {
            // The temporary file is removed when the JVM exits.
            deleteOnExit()
            writeText("""{"locations":[${locations.joinToString(",")}],"flags":{}}""")
        }
    }

    private fun listening() = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { sockets += it }.localPort
    /**
     * use closes the socket right away: the port was free a moment ago and nothing listens on it
     * now.
     */
    private fun closedPort() = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { it.localPort }

    private fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().also { controllers += it }.get()

    private fun home(): MainActivity {
        // Cleared before every home screen so servers from an earlier step never show up in its
        // list.
        ServerListManager.reset()
        return start(MainActivity::class.java).also { TestHost.settle() }
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun nextStarted(): Intent? = shadowOf(TestHost.app).nextStartedActivity

    private fun assertConnected(home: MainActivity, config: String) {
        // Up to 10 s in real time, since the core starts off the main looper.
        assertTrue(TestHost.await(10000) { text(home, R.id.connectionStateText) == home.getString(R.string.state_connected) })
        assertTrue(V2RayServiceManager.v2rayPoint.isRunning)
        assertEquals(config, V2RayServiceManager.v2rayPoint.configureFileContent)
    }

    /** Opens the server list through the change-server button. */
    private fun openServers(home: MainActivity): ServerActivity {
        home.findViewById<View>(R.id.btnChangeServer).performClick()
        // The list is built from the intent the button started, as the system would build it.
        return start(ServerActivity::class.java, nextStarted()!!)
    }

    /** Waits in real time, the main looper's clock standing, until every stored server has been tested. */
    private fun awaitTests(count: Int) {
        // A delay of 0 means "not tested yet"; every stored server has to carry another value, and
        // the count must match.
        val tested = {
            ServerListManager.getServerGuids().let { guids ->
                guids.size == count && guids.all { ServerListManager.getServerInfo(it)!!.testDelayMillis != 0L }
            }
        }
        val end = System.currentTimeMillis() + 20000
        while (!tested() && System.currentTimeMillis() < end) {
            // TestHost.runServices and idling the main looper let queued work go on while the
            // clock of the main looper stands still.
            TestHost.runServices()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(tested())
    }

    private fun autoConnect(ping: Boolean) {
        Key.AUTO_CONNECT.setBoolean(true)
        // AUTO_CONNECT_PING decides whether auto-connect tests the servers before choosing one.
        Key.AUTO_CONNECT_PING.setBoolean(ping)
    }

    @Test
    fun pickALocationsServerConnectsWithItsNameAndFlag() {
        TestHost.reset()
        startBackend()
        val home = home()
        // Without a saved location the connect button opens the list too.
        home.findViewById<View>(R.id.btnConnect).performClick()
        // The button started ServerActivity instead of connecting.
        assertEquals(ServerActivity::class.java.name, nextStarted()!!.component!!.className)
        val flag = home.findViewById<ImageView>(R.id.ivCountryFlag)
        assertTrue(TestHost.await { flag.drawable != null })
        val defaultFlag = flag.drawable
        val servers = openServers(home)
        val rows = servers.findViewById<LinearLayout>(R.id.locationsLayout)
        // The default data file gives three rows; the third is the one picked.
        assertTrue(TestHost.await { rows.childCount == 3 })
        assertEquals("Netherlands - Amsterdam 1", (rows.getChildAt(2) as TextView).text.toString())
        rows.getChildAt(2).performClick()
        assertTrue(servers.isFinishing)
        // The core's config is the picked server's address exactly as the backend serves it.
        assertConnected(home, "vless://00000000-0000-4000-8000-000000000003@127.0.0.1:10445?security=tls&type=tcp#Amsterdam%201")
        assertEquals("Netherlands", text(home, R.id.tvCountryName))
        assertEquals("Amsterdam 1", text(home, R.id.tvServerName))
        // The location's flag, an SVG from the backend, replaces the default one.
        assertTrue(TestHost.await { flag.drawable.let { it is BitmapDrawable && it !== defaultFlag } })
        // The pick is stored as onCreate reads it back on a connected start.
        Key.CONNECTION_STATUS.setBoolean(false)
        val again = start(MainActivity::class.java)
        assertEquals("Netherlands", text(again, R.id.tvCountryName))
        assertEquals("Amsterdam 1", text(again, R.id.tvServerName))
    }

    @Test
    fun pickACustomServerConnects() {
        TestHost.reset()
        startBackend()
        val home = home()
        val servers = openServers(home)
        val list = servers.findViewById<RecyclerView>(R.id.rvServers)
        // Position 1 is the first custom server row; waiting lets the RecyclerView bind it.
        assertTrue(TestHost.await { list.findViewHolderForAdapterPosition(1) != null })
        val row = list.findViewHolderForAdapterPosition(1) as CustomServerViewHolder
        assertEquals("NL-cloud3-Amsterdam MTN", row.title.text.toString())
        row.container.performClick()
        assertTrue(servers.isFinishing)
        assertConnected(home, "vless://00000000-0000-4000-8000-000000000005@127.0.0.1:10447?security=tls&type=tcp#Amsterdam%20MTN")
        assertEquals("Amsterdam MTN", text(home, R.id.tvCountryName))
        // Reopened while connected, the home screen shows it and onCreate runs to its end: the reward icon works.
        listOf(Key.SHOW_ADMOB_ADS, Key.REW_ACTIVE).forEach { it.setBoolean(true) }
        val again = start(MainActivity::class.java)
        assertEquals("Amsterdam MTN", text(again, R.id.tvCountryName))
        again.findViewById<View>(R.id.icReward).performClick()
        assertTrue(again.smartDialog!!.isShowing)
        // "stopProxyService" stops the tunnel.
        EventRelay.publisher.onNext(StopProxyService())
        assertTrue(TestHost.await { !V2RayServiceManager.v2rayPoint.isRunning })
        assertEquals(home.getString(R.string.state_disconnected), text(home, R.id.connectionStateText))
    }

    @Test
    fun autoConnectChoosesTheFastestReachableServer() {
        TestHost.reset()
        val closed = closedPort()
        startBackend(dataFile(closed, listening(), listening()))
        autoConnect(ping = true)
        // Ads on, loaded through the VPN: the path that opens ConnectedActivity.
        Key.SHOW_ADMOB_ADS.setBoolean(true)
        Key.LOAD_ADS_BY_VPN.setBoolean(true)
        val home = home()
        home.findViewById<View>(R.id.btnConnect).performClick()
        assertTrue(home.autoConnectDialog!!.isShowing)
        // The dialog's primary view gets a GifDrawable once its animation has loaded.
        assertTrue(TestHost.await { home.autoConnectDialog!!.findViewById<ImageView>(R.id.primaryView).drawable is GifDrawable })
        awaitTests(3)
        val delays = ServerListManager.getServerGuids().associateWith { ServerListManager.getServerInfo(it)!!.testDelayMillis }
        // The closed port's delay is not positive, so only the two listening servers compete; the
        // one with the smallest delay wins.
        val fastest = delays.filterValues { it > 0 }.minByOrNull { it.value }!!.key
        // 4500 ms lets auto-connect finish its choice and start the tunnel.
        TestHost.settle(4500)
        assertConnected(home, ServerListManager.getConfig(fastest)!!)
        assertFalse(V2RayServiceManager.v2rayPoint.configureFileContent.contains(":$closed#"))
        // The list is reordered by delay: the fastest first and the unreachable server last.
        assertEquals(fastest, ServerListManager.getServerGuids().first())
        assertTrue(ServerListManager.getConfig(ServerListManager.getServerGuids().last())!!.contains(":$closed#"))
        assertTrue(Key.SERVER_FIND.getBoolean())
        assertFalse(home.autoConnectDialog!!.isShowing)
        // The digit after "#S" is the index i, which names the location L<i> and its flag
        // f<i>.svg.
        val name = V2RayServiceManager.v2rayPoint.configureFileContent.substringAfter("#S")
        // last keeps the latest ConnectedActivity intent in case more than one was started.
        val connected = generateSequence { nextStarted() }.last { it.component?.className == ConnectedActivity::class.java.name }
        assertEquals("L$name", connected.getStringExtra("name"))
        assertEquals(backend!!.url + "flags/f$name.svg", connected.getStringExtra("flag"))
    }

    @Test
    fun autoConnectGivesUpAfterThreeFetchesWhenNoServerAnswers() {
        TestHost.reset()
        startBackend(dataFile(closedPort(), closedPort()))
        autoConnect(ping = true)
        val home = home()
        home.findViewById<View>(R.id.btnConnect).performClick()
        // Each round refetches, tests both silent servers and waits 4500 ms before the next fetch.
        for (fetch in 1..3) {
            assertTrue(home.autoConnectDialog!!.isShowing)
            awaitTests(2)
            TestHost.settle(4500)
        }
        // Three fetches without a reachable server end the retries; SERVER_FIND stays false.
        assertEquals(3, home.retryCount)
        assertFalse(Key.SERVER_FIND.getBoolean())
        assertFalse(home.autoConnectDialog!!.isShowing)
        TestHost.settle(2000)
        assertFalse(V2RayServiceManager.v2rayPoint.isRunning)
        assertEquals(home.getString(R.string.state_disconnected), text(home, R.id.connectionStateText))
    }

    @Test
    fun cancellingAutoConnectStaysDisconnected() {
        TestHost.reset()
        startBackend(dataFile(listening()))
        autoConnect(ping = true)
        val home = home()
        home.findViewById<View>(R.id.btnConnect).performClick()
        awaitTests(1)
        // The dialog's action view cancels auto-connect after the tests have finished.
        home.autoConnectDialog!!.findViewById<View>(R.id.actionView).performClick()
        assertFalse(home.autoConnectDialog!!.isShowing)
        // Six seconds cover any pending step that could still connect; nothing does, and no server
        // is selected.
        TestHost.settle(6000)
        assertFalse(V2RayServiceManager.v2rayPoint.isRunning)
        assertNull(ServerListManager.getSelectedGuid())
        assertEquals(home.getString(R.string.state_disconnected), text(home, R.id.connectionStateText))
    }

    @Test
    fun smdEventAutoConnectsWithoutTestsAndWithoutTheShownDialog() {
        TestHost.reset()
        val port = listening()
        startBackend(dataFile(port))
        autoConnect(ping = false)
        // With ping off and the dialog already shown once, the event connects without a dialog.
        Key.AUTO_DIALOG_SHOWED.setBoolean(true)
        val home = home()
        EventRelay.publisher.onNext(StartSMDAction())
        assertConnected(home, "vless://u@127.0.0.1:$port#S0")
        assertNull(home.autoConnectDialog)
        assertEquals("L0", home.selectedLocation!!.name)
        // A delay still at 0 shows the server was never tested.
        assertEquals(0L, ServerListManager.getServerInfo(ServerListManager.getSelectedGuid()!!)!!.testDelayMillis)
    }

    @Test
    fun customServerRowRules() {
        TestHost.reset()
        val activity = start(ServerActivity::class.java)
        // Pings on both sides of each icon threshold (500 and 800 ms) plus a non-numeric "-".
        val rows = listOf("cloud1" to "499 ms", "cloud2" to "500 ms", "cloud3" to "800 ms", "cloud4" to "801 ms", "other" to "12 ms", "cloud1" to "1200 ms", "cloud1" to "-")
            .mapIndexed { i, (cloud, ping) -> CustomServer("N$i", "", "DE", cloud, ping, "") }
        // The adapter is driven by hand, without a RecyclerView, so each row can be bound on its
        // own.
        val adapter = RecyclerAdapter(1).apply { context = activity; items = rows }
        fun bind(position: Int) = (adapter.onCreateViewHolder(FrameLayout(activity), 1) as CustomServerViewHolder)
            .also { adapter.onBindViewHolder(it, position) }
        Key.IS_IRANIAN_USER.setBoolean(true)
        val holders = rows.indices.map { bind(it) }
        // With IS_IRANIAN_USER the cloud name becomes a label: cloud1 → WIFI, cloud2 → MCI, cloud3
        // → MTN, cloud4 → OTHERS, any other name → MCI.
        assertEquals(listOf("DE-WIFI-N0", "DE-MCI-N1", "DE-MTN-N2", "DE-OTHERS-N3", "DE-MCI-N4", "DE-WIFI-N5", "DE-WIFI-N6"), holders.map { it.title.text.toString() })
        val icons = listOf(R.drawable.hero_server_signal_full, R.drawable.hero_server_signal_medium, R.drawable.hero_server_signal_medium, R.drawable.hero_server_signal_low,
            R.drawable.hero_server_signal_full, R.drawable.hero_server_signal_low)
        // Below 500 ms full, 500 to 800 ms medium, above 800 ms low: 499 → full, 500 and 800 →
        // medium, 801 → low.
        assertEquals(icons.map { activity.getDrawable(it)!!.constantState }, holders.take(6).map { it.signal.drawable.constantState })
        // A ping text that does not start with a digit stops the binding before the icon and the listener.
        assertNull(holders[6].signal.drawable)
        assertEquals(listOf(true, true, true, true, true, true, false), holders.map { it.container.hasOnClickListeners() })
        Key.IS_IRANIAN_USER.setBoolean(false)
        // Without IS_IRANIAN_USER the raw cloud name appears in the title.
        assertEquals("DE-cloud1-N0", bind(0).title.text.toString())
    }

    @Test
    fun pingServerShowsTheMeasuredDelay() {
        TestHost.reset()
        val home = home()
        // A server on a listening port, so a real delay can be measured.
        val guid = ServerListManager.addServer("vless://u@127.0.0.1:${listening()}#P")
        // Refreshes the view model's list so pingServer can find the new guid.
        home.mainViewModel.updateServers()
        home.lifecycleScope.launch { pingServer(home, guid) }
        // ping_result is split at its %d, so the toast can be matched with any number in between.
        val (before, after) = home.getString(R.string.ping_result).split("%d")
        assertTrue(TestHost.await {
            val toast = ShadowToast.getTextOfLatestToast() ?: ""
            toast.startsWith(before) && toast.endsWith(after) &&
                (toast.removePrefix(before).removeSuffix(after).toIntOrNull() ?: 0) > 0
        })
    }
}
