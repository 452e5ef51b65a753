package homescreen

import android.app.Activity
import android.util.Log
import android.view.View
import app.listeners.SvgDecoderFactory
import app.server.CustomServerHolder
import app.server.PassServerData
import coil.load
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.lifecycle.lifecycleScope
import com.oblavel.bitbak2024.app.dto.LocationModel
import com.oblavel.bitbak2024.app.dto.ServerModel
import com.oblavel.bitbak2024.app.ui.home.MainActivity
import com.oblavel.bitbak2024.app.v2ray.service.V2RayServiceManager
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import kotlinx.coroutines.launch
import com.oblavel.bitbak2024.app.logging.ErrorLogger

/**
 * Receives the result of a launched activity and the completion of the FCM token fetch for
 * MainActivity, and, as a function, the bus events chosen by kind: 0 a picked custom server, 1 a picked
 * location and server, 2 a stop request, 3 CustomServerHolderD, 4 the auto-connect restart.
 */
class MainActivityCallbacks(
    val activity: MainActivity,
    val kind: Int = -1
) : ActivityResultCallback<ActivityResult>, OnCompleteListener<String>, (Any?) -> Unit {

    override fun invoke(event: Any?) {
        when (kind) {
            0 -> {
                val server = (event as CustomServerHolder).customServer
                activity.selectedServerEntry = server
                activity.savedLocation = null
                // Stored as a location of this one server, as onCreate reads it back on a connected start.
                val location = LocationModel(server.name, server.flagUrl, listOf(ServerModel(server.name, server.config)))
                AppPreferences.Key.SELECTED_LOCATION.setString(Gson().toJson(location))
                AppPreferences.Key.SELECTED_LOCATION_SERVER_INDEX.setInt(0)
                showSelection(server.name, server.flagUrl, null)
                connect(server.config)
            }

            1 -> {
                val picked = event as PassServerData
                val server = picked.location.servers[picked.serverIndex]
                activity.selectedServerEntry = null
                activity.savedLocation = picked.location
                activity.selectedServerIndex = picked.serverIndex
                AppPreferences.Key.SELECTED_LOCATION.setString(Gson().toJson(picked.location))
                AppPreferences.Key.SELECTED_LOCATION_SERVER_INDEX.setInt(picked.serverIndex)
                showSelection(picked.location.name, picked.location.flagUrl, server.name)
                connect(server.address)
            }

            2 -> activity.changeUiStateToDisconnected()

            // CustomServerHolderD carries nothing and asks for nothing.
            3 -> Unit

            else -> {
                // The same auto-connect start as MainButtonClickListener's connect button.
                if (!AppPreferences.Key.AUTO_DIALOG_SHOWED.getBoolean()) activity.showAutoConnectDialog()
                activity.retryCount = 1
                if (AppPreferences.Key.AUTO_CONNECT_PING.getBoolean()) activity.fetchAutoServers()
                else activity.fetchAutoServersWithoutTest()
            }
        }
    }

    /** Imports the picked config (launchConfigTask) and connects once it is the selected server. */
    private fun connect(config: String) {
        activity.lifecycleScope.launch {
            activity.launchConfigTask(config).join()
            activity.changeUiStateToConnecting()
        }
    }

    private fun showSelection(name: String, flagUrl: String, serverName: String?) {
        val binding = activity.mainBinding ?: return
        binding.tvCountryName.text = name
        binding.ivCountryFlag.load(flagUrl) { decoderFactory(SvgDecoderFactory(1)) }
        binding.tvServerName.visibility = if (serverName == null) View.GONE else View.VISIBLE
        binding.tvServerName.text = serverName
    }

    override fun onActivityResult(result: ActivityResult) {
        // Only RESULT_OK starts V2Ray. Any other result, including a cancel, returns the UI to
        // disconnected, and so does a start that fails.
        if (result.resultCode == Activity.RESULT_OK) {
            try {
                V2RayServiceManager.startV2Ray(activity)
            } catch (e: Exception) {
                ErrorLogger.logError(activity.logTag, "startV2Ray", e, "")
                activity.changeUiStateToDisconnected()
            }
        } else {
            activity.changeUiStateToDisconnected()
            Log.d(activity.logTag, "changeUiStateToDisConnectedSkylark -> 13")
        }
    }
    override fun onComplete(task: Task<String>) {
        Log.d("firebaseINIT*", "done2 : "  + task)
        // On failure the token is neither stored nor sent.
        if (!task.isSuccessful) {
            Log.w(activity.adsLogTag, "Fetching FCM registration token failed", task.exception)
            return
        }
        val token = task.result
        // The token is saved before sending, so it stays stored even if sending fails.
        AppPreferences.Key.FCM_TOKEN.setString(token)

        // Sending runs in the activity's lifecycle scope and is cancelled if the activity is
        // destroyed.
        activity.lifecycleScope.launch {
            sendFcmTokenToServer(activity, task, token)
        }

    }
}
