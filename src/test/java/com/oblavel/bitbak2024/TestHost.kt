/*
 * Keeps the services the app starts as Robolectric service controllers, one per class, and drives
 * them through runServices. settle and await call runServices while moving the main looper's clock
 * and real time forward. reset empties that state along with the app's static ad, VPN and
 * container fields. backendData and broadcasts help tests shape the backend's answers and read
 * what the app sent. ShadowVpnBuilder is registered through @Config. Its address and route calls
 * return the builder unchanged, and establish hands back a descriptor of a temporary file.
 */
package com.oblavel.bitbak2024

import android.app.Application
import android.app.Service
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import backend.BackendServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.android.gms.ads.AdsStandIn
import com.oblavel.bitbak2024.app.interstitial.InterstitialHolder
import com.oblavel.bitbak2024.app.v2ray.service.V2RayServiceManager
import container.AppContainer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.time.Duration

/**
 * Plays the parts of a device that Robolectric leaves to the test: it runs the services the app
 * starts and stops, gives the VPN its TUN (see [ShadowVpnBuilder]) and the user's VPN consent, and
 * moves the main looper's clock on. Robolectric keeps the app's singletons between tests, so
 * [reset] puts them back as a fresh process has them.
 */
object TestHost {
    /**
     * One controller per service class, as a device keeps one instance per service. The
     * LinkedHashMap keeps start order.
     */
    private val services = LinkedHashMap<Class<*>, ServiceController<out Service>>()
    /**
     * The id of the latest start request for each class, checked against stopSelf(id).
     */
    private val newestStartIds = HashMap<Class<*>, Int>()
    /**
     * Never reset, so ids keep rising across tests. They are only compared within one class.
     */
    private var startId = 0

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** A fresh process with VPN consent given; call first in every test that uses the host. */
    fun reset() {
        // runCatching lets the reset go on even if a service fails while being destroyed.
        services.values.forEach { runCatching { it.destroy() } }
        services.clear()
        newestStartIds.clear()
        V2RayServiceManager.v2rayPoint.stopLoop()
        V2RayServiceManager.v2rayPoint.protector = null
        InterstitialHolder.interstitialAd = null
        InterstitialHolder.rewardedInterstitialAd = null
        InterstitialHolder.activeSession = null
        AdsStandIn.fill = false
        AppContainer.setAppVersion(0f)
        AppContainer.setForceUpdate(null)
        // The system property must be set for the test JVM; the !! fails at once if it is not.
        AppContainer.setBaseUrl(System.getProperty("bitbak.baseUrl")!!)
        // A null prepare result makes VpnService.prepare return no intent, which means consent is
        // already given.
        ShadowVpnService.setPrepareResult(null)
    }

    /**
     * Runs the services the app started or stopped since the last call. As on a device, each start
     * request is numbered when it is made, and a service's stopSelf(id) stops it only when id is
     * its newest request's (stopSelf() always does). Robolectric keeps starts and stops in two
     * lists, so their order within one call is lost: stops go first, as in the app's stop-and-
     * restart of its timer (MainActivity.resetTimer, then startTimer).
     */
    fun runServices() {
        val shadowApp = shadowOf(app)
        while (true) {
            // Drains every pending stop before any start is handled.
            val stopped = shadowApp.nextStoppedService ?: break
            services.remove(Class.forName(stopped.component!!.className))?.destroy()
        }
        // Drains and numbers all pending start requests. Two starts of one service get ids n+1 and
        // n+2, and only n+2 is recorded as newest.
        val requests = generateSequence { shadowApp.nextStartedService }.map { it to ++startId }.toList()
        requests.forEach { (intent, id) -> newestStartIds[Class.forName(intent.component!!.className)] = id }
        for ((intent, id) in requests) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            // create() runs only on a class's first start; later starts reuse the controller, so
            // onCreate runs once.
            val controller = services.getOrPut(type) { Robolectric.buildService(type, intent).create() }
            // Delivers flags 0 and the request's id to onStartCommand.
            controller.withIntent(intent).startCommand(0, id)
        }
        services.entries.removeIf { (type, controller) ->
            val shadow = shadowOf(controller.get())
            // A stopSelfId of 0 means a plain stopSelf(). For example, with 5 as the newest id,
            // stopSelf(4) leaves the service running.
            val stopped = shadow.isStoppedBySelf && (shadow.stopSelfId == 0 || shadow.stopSelfId == newestStartIds[type])
            if (stopped) controller.destroy()
            stopped
        }
    }

    /** The running instance of a service, or null. */
    fun <T : Service> service(type: Class<T>): T? = type.cast(services[type]?.get())

    /**
     * Lets [millis] of time pass for the app: the main looper's clock and real time (the services'
     * own threads), running services and posted tasks on the way.
     */
    fun settle(millis: Long = 0L) {
        val step = 50L
        var passed = 0L
        // do-while, so settle(0) still runs one step. settle(120) runs three steps, 150 ms,
        // because the check comes after adding.
        do {
            runServices()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            runServices()
            Thread.sleep(10)
            passed += step
        } while (passed < millis)
        // Runs tasks already due, without moving the clock further.
        shadowOf(Looper.getMainLooper()).idle()
        runServices()
    }

    /** Waits in real time (up to [timeoutMillis]) until [condition] holds, settling meanwhile. */
    fun await(timeoutMillis: Long = 5000L, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        // The condition is checked before each settle, so a condition that already holds returns
        // true at once.
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            settle()
        }
        return true
    }

    /** A copy of the backend stand-in's data file, changed by [edit]. */
    fun backendData(edit: JsonObject.() -> Unit): File {
        // The default file is read afresh each call, so the edits never reach it.
        val data = JsonParser.parseString(BackendServer.defaultDataFile().readText()).asJsonObject.apply(edit)
        return File.createTempFile("backend", ".json").apply { deleteOnExit(); writeText(data.toString()) }
    }

    /** The broadcasts the app sent with [action], oldest first. */
    fun broadcasts(action: String): List<Intent> =
        shadowOf(app).broadcastIntents.filter { it.action == action }
}

/**
 * The device's TUN interface: Robolectric has no shadow for VpnService.Builder, whose establish()
 * asks the system for one (and whose address calls use the platform's own address parser). This
 * gives the service a descriptor of a plain file, as a device would give it the TUN device's.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor {
        // Each call opens a new, empty temporary file for reading and writing. Whatever the
        // service reads or writes through the descriptor goes to that file.
        val tun = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
    }
}
