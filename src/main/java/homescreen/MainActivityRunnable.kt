/*
 * Runs one step on MainActivity, and actionId selects which one. Most branches change the
 * connection UI state or dismiss a loading dialog. Those dismissals happen only while the dialog
 * is showing and the activity is at least RESUMED. Other branches show the reward info dialog or a
 * rewarded interstitial, and some start delay tests in V2RayTestService. One ranks servers by
 * tested delay and drives the auto-connect retry, one closes the app's tasks, and one connects
 * when a network is available. Any actionId without its own branch sets the UI to connected.
 */
package homescreen

import adlisteners.RewardEarnedListener
import app.ads.DialogDismissClickListener
import app.ads.InterstitialShowCallback
import android.app.ActivityManager
import android.app.Application
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.viewModelScope
import container.AppContainer
import com.oblavel.bitbak2024.R
import com.oblavel.bitbak2024.app.ui.home.MainActivity
import com.oblavel.bitbak2024.app.v2ray.service.RewardGrantCallback
import com.oblavel.bitbak2024.app.v2ray.service.V2RayTestService
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.oblavel.bitbak2024.app.logging.ErrorLogger
import rewardedads.RewardedAdHolder
import servers.ServerListManager
import com.oblavel.bitbak2024.databinding.DialogAboutRewardBinding
import java.io.Serializable

/**
 * Values 0 to 14 of actionId have their own branches, and 0 and 6 take the same step, as do 7 and
 * 8.
 */
class MainActivityRunnable(
    val activity: MainActivity,
    val actionId: Int
) : Runnable {

    override fun run() {
        when (actionId) {
            0 -> {
                activity.changeUiStateToDisconnected()
            }

            1 -> {
                activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }

            // IS_FIRST_CONNECTION is cleared outside the try, so it is cleared even when building
            // or showing the reward dialog throws.
            2 -> {
                try {
                    val dialog = Dialog(activity)
                    dialog.window?.setDimAmount(0.4f)
                    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    val binding = DialogAboutRewardBinding.inflate(dialog.layoutInflater)
                    val container = binding.container
                    dialog.setCancelable(true)
                    dialog.setCanceledOnTouchOutside(true)
                    binding.btnOk.setOnClickListener(DialogDismissClickListener(dialog, 5))
                    // The dialog content width is 90% of the display width. For example, 1080
                    // pixels gives 972.
                    val width = (activity.resources.displayMetrics.widthPixels * 0.9).toInt()
                    dialog.setContentView(binding.root)
                    // Integer division runs before the concatenation, so a limit of 1800 gives
                    // "+30 Mins", and 90 gives "+1 Mins".
                    val minutes = "+" + AppPreferences.Key.USER_CONNECTION_LIMIT.getInt() / 60 + " Mins"
                    val description: TextView = binding.tvDescription
                    val text = activity.getString(R.string.about_reward_description, minutes)
                    // The string resource is parsed as HTML in legacy mode, so its markup shows as
                    // styled text.
                    description.text = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    // The width is set on the inner container's layout params after setContentView
                    // has attached the binding root.
                    val layoutParams: ViewGroup.LayoutParams = container.layoutParams
                    layoutParams.width = width
                    container.layoutParams = layoutParams
                    dialog.show()
                } catch (e: Exception) {
                    ErrorLogger.logError(activity.logTag, "showAboutRewardDialog", e, "")
                }
                AppPreferences.Key.IS_FIRST_CONNECTION.setBoolean(false)
            }

            3 -> {
                // intConLoadingDialog is dismissed only when it exists, is showing and the
                // activity is at least RESUMED. In every other case this branch does nothing.
                if (activity.intConLoadingDialog != null) {
                    if (
                    activity.intConLoadingDialog!!.isShowing &&
                    (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
                    ) {
                        activity.intConLoadingDialog?.let {
                            MainActivity.dismissDialog(
                                it
                            )
                        }
                    }
                }
            }

            4 -> {
                // A finishing activity skips the ad and leaves smartDialog untouched.
                if (!activity.isFinishing) {
                    val onRewardEarned = RewardGrantCallback(activity, 2)
                    val onMessage = MessageCallback(activity, 5)
                    try {
                        // With no loaded rewarded interstitial, onMessage reports that the option
                        // is unavailable. In either case smartDialog is cancelled afterward, even
                        // when show throws, because the cancel sits after the try.
                        val rewardedAd = RewardedAdHolder.rewardedInterstitialAd
                        if (rewardedAd != null) {
                            rewardedAd.show(activity, RewardEarnedListener(onRewardEarned, 4))
                            // The holder is read again after show, so if it is null by then, no
                            // full-screen callback is attached.
                            RewardedAdHolder.rewardedInterstitialAd
                                ?.setFullScreenContentCallback(InterstitialShowCallback(onMessage, 2))
                        } else {
                            onMessage.invoke("This option is not available for now!")
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    if (activity.smartDialog != null) {
                        activity.smartDialog!!.cancel()
                    }
                } else {
                    return
                }
            }

            5 -> {
                // This branch runs the same guarded dismissal as branch 3. It also clears
                // intConLoadingShown and broadcasts the stop-and-disconnect action, and all three
                // steps happen only inside the guard.
                if (activity.intConLoadingDialog != null) {
                    if (
                    activity.intConLoadingDialog!!.isShowing &&
                    (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
                    ) {
                        activity.intConLoadingDialog?.let {
                            MainActivity.dismissDialog(
                                it
                            )
                        }
                        activity.intConLoadingShown = false
                        activity.sendBroadcast(
                            Intent("rob2vpnStopV2rayServiceAndDisconnectIntentFilter")
                        )
                    }
                }
            }

            6 -> {
                activity.changeUiStateToDisconnected()
            }

            7 -> {
                activity.changeUiStateToConnecting()
            }

            8 -> {
                activity.changeUiStateToConnecting()
            }

            9 -> {
                Log.e("DisconnectDelay", "" + AppPreferences.Key.DIS_CONNECT_DELAY.getInt())

                // This branch logs DIS_CONNECT_DELAY, then acts only when loadingDialog is showing
                // and the activity is at least RESUMED.
                if (activity.loadingDialog != null) {
                    if (activity.loadingDialog!!.isShowing &&
                        (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))) {

                        // When a disconnect interstitial is present, the disconnected state is not
                        // set here. The dialog is still dismissed and isLoadingAd cleared.
                        if (activity.interstitialDisconnectAd == null) {
                            activity.changeUiStateToDisconnected()
                        }
                        MainActivity.dismissDialog(activity.loadingDialog)
                        // isLoadingAd is cleared only inside the guard, so a dialog that is not
                        // showing leaves it set.
                        activity.isLoadingAd = false
                    }
                }
            }

            10 -> {
                // This is the same guarded dismissal as branch 3, applied to loadingDialog, with
                // no state change.
                if (activity.loadingDialog != null) {
                    if (
                        activity.loadingDialog!!.isShowing &&
                        (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
                    ) {
                        activity.loadingDialog?.let {
                            MainActivity.dismissDialog(
                                it
                            )
                        }
                    }
                }
            }

            // Delay results for every server held by the view model are reset and re-tested. The
            // service is first started with key 72 and empty content. Then each server's info and
            // the selected position are cleared. Then, on Dispatchers.Default, the service is
            // started once per guid with key 7.
            11 -> {
                val model = activity.mainViewModel
                val context: Context = model.getApplication<Application>()
                try {
                    val intent = Intent()
                    intent.component = ComponentName(context, V2RayTestService::class.java)
                    intent.putExtra("key", 72)
                    intent.putExtra("content", "" as Serializable)
                    context.startService(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // The guid list passed to resetServerInfo and the later servers list are both
                // taken from serverList before the coroutine starts, so the loop works on its own
                // copy.
                ServerListManager.resetServerInfo(model.serverList.map { it.guid }.toList())
                // A value of -1 leaves no server selected.
                model.selectedServerPosition.value = -1
                val servers = model.serverList.toList()
                // Queue a delay test for every cached server
                model.viewModelScope.launch(Dispatchers.Default) {
                    for (cache in servers) {
                        val serviceContext: Context = model.getApplication<Application>()
                        val guid = cache.guid
                        try {
                            val intent = Intent()
                            intent.component = ComponentName(serviceContext, V2RayTestService::class.java)
                            intent.putExtra("key", 7)
                            intent.putExtra("content", guid as Serializable)
                            serviceContext.startService(intent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }

            // This is the auto-connect step that runs after delay tests. It ranks servers by delay
            // and stores in SERVER_FIND whether a usable one exists. It then connects, gives up,
            // or fetches again.
            12 -> {
                Log.d("JONASIii", "${ServerListManager.getServerGuids().size}")
                Log.d("JONASI", "${ServerListManager.getServerGuids()}")
                // Nothing happens while isFetchingServers is set, including no retry.
                if (!activity.isFetchingServers) {
                    val applicationContext = activity.applicationContext
                    try {
                        val intent = Intent()
                        intent.component = ComponentName(applicationContext, V2RayTestService::class.java)
                        intent.putExtra("key", 72)
                        intent.putExtra("content", "" as Serializable)
                        applicationContext.startService(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    val serverGuids = ServerListManager.getServerGuids()
                    // A missing info entry or a delay of 0 or less becomes 999999, so those
                    // servers sort last. For example, delays 120, -1 and 80 sort as 80, 120,
                    // 999999.
                    val serverDelays = serverGuids.map { guid ->
                        val delay = ServerListManager.getServerInfo(guid)?.testDelayMillis ?: 0L
                        Log.d("JONAS DELAY", delay.toString())
                        ServerDelay().apply {
                            this.guid = guid
                            testDelayMillis = if (delay <= 0L) 999999L else delay
                        }
                    }.sortedBy { it.testDelayMillis }

                    // Move the tested servers to the end, fastest first
                    if (serverDelays.isNotEmpty()) {
                        // SERVER_FIND is true only when the fastest entry is a real delay from 1
                        // to 999998. If every delay was missing or at most 0, the first entry is
                        // 999999 and the flag is false.
                        AppPreferences.Key.SERVER_FIND.setBoolean(serverDelays[0].testDelayMillis in 1L..999998L)
                        // Each guid is removed and appended in ascending delay order. For example,
                        // [a, b, c] with delays 300, 100 and 999999 passes through [a, c, b] and
                        // [c, b, a] to end as [b, a, c].
                        serverDelays.forEach { server ->
                            serverGuids.remove(server.guid)
                            serverGuids.add(server.guid)
                        }
                        ServerListManager.updateServerOrder(serverGuids)
                    } else {
                        AppPreferences.Key.SERVER_FIND.setBoolean(false)
                    }

                    activity.mainViewModel.updateServers()

                    // Retrying ends when a server was found or retryCount has reached 3. In that
                    // case the UI connects only if a server was found, then the auto-connect
                    // dialog is dismissed and loading is cleared.
                    if (
                        (AppPreferences.Key.SERVER_FIND.getBoolean() ||
                                activity.retryCount >= 3)
                    ) {
                        if (AppPreferences.Key.SERVER_FIND.getBoolean()) {
                            activity.changeUiStateToConnecting()
                        }
                        if (activity.autoConnectDialog != null) {
                            activity.autoConnectDialog!!.dismiss()
                        }
                        AppContainer.setLoading(false)
                        return
                    } else {
                        // retryCount is set to 1 by the auto-connect start, so consecutive
                        // failures fetch again at counts 1 and 2 and stop at 3.
                        activity.retryCount += 1
                        activity.fetchAutoServers()
                    }
                } else {
                    return
                }
            }
            13 -> {
                // Each of the app's tasks is marked as excluded from recents before finishAffinity
                // finishes this activity and those below it with the same affinity.
                val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val appTasks = activityManager.appTasks
                for (appTask in appTasks) {
                    appTask.setExcludeFromRecents(true)
                }
                activity.finishAffinity()
            }
            14 -> {
                activity.connectIfNetworkAvailable()
            }

            else -> {
                // This branch is reached for any actionId outside 0 to 14.
                activity.changeUiStateToConnected()
            }
        }
    }
}
