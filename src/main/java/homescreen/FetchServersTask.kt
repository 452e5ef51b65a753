/*
 * Stores each offered server, maps the guid addServer returns to its location, posts the tests and
 * schedules the pick TEST_TIMEOUT_MILLIS plus one second later. Runnable 12 runs after the pick
 * even when a cancel skipped it.
 */
package homescreen

import com.oblavel.bitbak2024.app.dto.LocationModel
import com.oblavel.bitbak2024.app.ui.home.MainActivity
import com.oblavel.bitbak2024.app.v2ray.service.V2RayTestService
import servers.ServerCatalog
import servers.ServerListManager

/**
 * Auto-connect with tests: stores every server the backend offers, queues their delay tests
 * (MainActivityRunnable 11) and, once the tests had their time, selects the fastest server (and its
 * location as the activity's selectedLocation) and runs MainActivityRunnable 12, which connects or
 * tries again. Runs on the main thread (lifecycleScope.launch).
 */
class FetchServersTask(val activity: MainActivity) {

    suspend fun run() {
        val locations = ServerCatalog.fetchLocations()
        // A cancel during the fetch sets isFetchingServers.
        if (activity.isFetchingServers) return
        val locationOf = HashMap<String, LocationModel>()
        for (location in locations) {
            for (server in location.servers) {
                if (server.address.isNotBlank()) {
                    locationOf[ServerListManager.addServer(server.address.trim())] = location
                }
            }
        }
        activity.mainViewModel.updateServers()
        if (locationOf.isEmpty()) {
            // Nothing to test: 12 finds no server and tries again.
            activity.mainHandler.post(MainActivityRunnable(activity, 12))
            return
        }
        // Tests are posted before the delayed pick, so the pick reads whatever delays the tests
        // stored by then.
        activity.mainHandler.post(MainActivityRunnable(activity, 11))
        activity.mainHandler.postDelayed({
            if (!activity.isFetchingServers) {
                // Looks at every stored guid, not only those added in this run, and skips delays
                // of 0 or less; with delays 0, 120 and 85 ms the 85 ms server wins.
                val fastest = ServerListManager.getServerGuids()
                    .filter { (ServerListManager.getServerInfo(it)?.testDelayMillis ?: 0L) > 0L }
                    .minByOrNull { ServerListManager.getServerInfo(it)!!.testDelayMillis }
                if (fastest != null) {
                    ServerListManager.selectServer(fastest)
                    // Null when the fastest server was stored before this run, since locationOf
                    // only holds this run's guids.
                    activity.selectedLocation = locationOf[fastest]
                }
            }
            MainActivityRunnable(activity, 12).run()
        }, V2RayTestService.TEST_TIMEOUT_MILLIS + 1000L)
    }
}
