/*
 * Keeps the home screen's state across configuration changes. The broadcast receiver turns the VPN
 * service's replies into isRunning and eventLiveData updates, and refreshState asks for such a
 * reply. updateServers rebuilds serverCaches from ServerListManager when the model is created and
 * whenever it is called again, then republishes the selected index. serverList and serverConfigs
 * are derived from it on each read.
 */
package com.oblavel.bitbak2024.app.ui.home

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.oblavel.bitbak2024.app.interstitial.InterstitialHolder
import com.oblavel.bitbak2024.app.v2ray.service.V2RayServiceManager
import com.oblavel.bitbak2024.data.usecase.FcmTokenUseCase
import servers.ServerListManager
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The home screen's state: whether the VPN runs (from the VPN service's replies) and the stored
 * servers. MainActivity registers [mMsgReceiver] on the application; it is unregistered when the
 * view model is cleared.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Has no value until the first reply. It is true after a running or start-success reply and
     * false after a not-running, stop, self-stop or start-failure reply.
     */
    val isRunning = MutableLiveData<Boolean>()

    /** The last event from the services: a start failure's reason or a server's test result. */
    val eventLiveData = MutableLiveData<String>()

    /** Position of the selected server in [serverList], -1 for none. */
    val selectedServerPosition = MutableLiveData<Int>()

    /** The stored servers in their order, as the last [updateServers] read them. */
    val serverCaches: MutableList<ServerCache> = CopyOnWriteArrayList()
    /** [serverCaches] under the name the delay-test queue reads. */
    val serverList: List<ServerCache> get() = serverCaches

    /** guid to config of [serverCaches]. */
    val serverConfigs: Map<String, String> get() = serverCaches.associate { it.guid to it.config }

    val fcmTokenUseCase = FcmTokenUseCase()

    val mMsgReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent matches no branch and is ignored.
            when (intent?.getIntExtra("key", 0)) {
                V2RayServiceManager.MSG_STATE_RUNNING,
                V2RayServiceManager.MSG_STATE_START_SUCCESS -> isRunning.value = true

                V2RayServiceManager.MSG_STATE_NOT_RUNNING,
                V2RayServiceManager.MSG_STATE_STOP_SUCCESS,
                V2RayServiceManager.MSG_STOPPED_BY_ITSELF -> isRunning.value = false

                V2RayServiceManager.MSG_STATE_START_FAILURE -> {
                    isRunning.value = false
                    // Example: content "no config" gives "Start failed: no config"; missing
                    // content gives "Start failed: null".
                    eventLiveData.value = "Start failed: " + intent.getStringExtra("content")
                }

                // A missing delay extra shows as -1 ms.
                V2RayServiceManager.MSG_TEST_RESULT -> eventLiveData.value =
                    "Test " + intent.getStringExtra("content") + ": " + intent.getLongExtra("delay", -1L) + " ms"
            }
        }
    }

    init {
        // Runs in the constructor, so the list and the selection are ready before the first
        // observer attaches.
        updateServers()
    }

    /** Asks the VPN service for its state; the answer arrives in [mMsgReceiver]. */
    fun refreshState() {
        InterstitialHolder.sendMsg(getApplication(), V2RayServiceManager.MSG_REGISTER_CLIENT)
    }

    /** Reloads the servers and the selection from ServerListManager (main thread). */
    fun updateServers() {
        // The list is cleared first, so a guid whose config is now missing is dropped instead of
        // kept from the last read.
        serverCaches.clear()
        ServerListManager.getServerGuids().forEach { guid ->
            ServerListManager.getConfig(guid)?.let { serverCaches.add(ServerCache(guid, it)) }
        }
        val selected = ServerListManager.getSelectedGuid()
        // Gives -1 when nothing is selected or the selected guid has no config. Example: guids a,
        // b and c with b selected give 1.
        selectedServerPosition.value = serverCaches.indexOfFirst { it.guid == selected }
    }

    override fun onCleared() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the catch keeps onCleared going to super.onCleared.
            getApplication<Application>().unregisterReceiver(mMsgReceiver)
        } catch (e: IllegalArgumentException) {
            // It was never registered.
        }
        super.onCleared()
    }
}
