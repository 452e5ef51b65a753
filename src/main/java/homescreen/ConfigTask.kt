/*
 * importConfig runs on whatever dispatcher calls run; only the server-list refresh is moved to the
 * main thread, after the import returns.
 */
package homescreen

import com.oblavel.bitbak2024.app.ui.home.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import servers.ServerListManager

/** Imports [config] (a share link or V2Ray JSON) as the selected server; the VPN connects to it. */
class ConfigTask(val activity: MainActivity, val config: String) {

    suspend fun run() {
        ServerListManager.importConfig(config)
        withContext(Dispatchers.Main) {
            activity.mainViewModel.updateServers()
        }
    }
}
