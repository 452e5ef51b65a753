/*
 * Flattens the locations into (location, server) pairs, records in SERVER_FIND whether any exists,
 * then either retries, connects to a random pair or gives up.
 */
package homescreen

import com.oblavel.bitbak2024.app.ui.home.MainActivity
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences
import container.AppContainer
import servers.ServerCatalog
import servers.ServerListManager

/**
 * Auto-connect without tests: selects a random server the backend offers (its location becomes the
 * activity's selectedLocation) and connects. With no server it tries again, up to three times, as
 * MainActivityRunnable 12 does. Runs on the main thread
 * (lifecycleScope.launch).
 */
class FetchServersWithoutTestTask(val activity: MainActivity) {

    suspend fun run() {
        val locations = ServerCatalog.fetchLocations()
        // A cancel during the fetch sets isFetchingServers.
        if (activity.isFetchingServers) return
        val choices = locations.flatMap { location ->
            location.servers.filter { it.address.isNotBlank() }.map { location to it }
        }
        AppPreferences.Key.SERVER_FIND.setBoolean(choices.isNotEmpty())
        // retryCount persists on the activity, so after three empty fetches this falls through: no
        // server is imported, but the dialog is still dismissed and loading cleared.
        if (choices.isEmpty() && activity.retryCount < 3) {
            activity.retryCount += 1
            activity.fetchAutoServersWithoutTest()
            return
        }
        if (choices.isNotEmpty()) {
            val (location, server) = choices.random()
            // importConfig takes the address text, the same path ConfigTask uses for a share link.
            ServerListManager.importConfig(server.address)
            activity.selectedLocation = location
            activity.mainViewModel.updateServers()
            activity.changeUiStateToConnecting()
        }
        activity.autoConnectDialog?.dismiss()
        AppContainer.setLoading(false)
    }
}
