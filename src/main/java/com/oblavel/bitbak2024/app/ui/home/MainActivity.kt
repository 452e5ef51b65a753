/*
 * Drives the main connection screen by turning connect, connecting and disconnected states into UI
 * changes and starting or stopping the V2Ray service through VpnService consent and service
 * messages. It also fits interstitial, rewarded, rate-us and update dialogs around those changes.
 * Most control arrives from outside: broadcast receivers registered in onCreate and
 * registerReceivers, RxJava bus subscriptions made in subscribeBus, and numbered helper objects
 * such as MainActivityRunnable and MainButtonClickListener that call back into these public
 * methods. State is split between activity fields (isOnConnectingState, isUiOnConnectedState,
 * savedLocation, dialog handles) and AppPreferences and AppContainer values that other components
 * also read and write. onCreate has to finish its setup in order, because onDestroy unregisters
 * and disposes every receiver and subscription that onCreate creates.
 */
package com.oblavel.bitbak2024.app.ui.home

import homescreen.ConnectDelayRunnable
import com.oblavel.bitbak2024.databinding.DisconnectDialogBinding
import com.oblavel.bitbak2024.app.model.CustomServer
import app.server.CustomServerHolder
import app.server.PassServerData
import app.server.StopProxyService
import app.server.CustomServerHolderD
import app.server.StartSMDAction
import app.server.EventRelay
import app.ads.DialogDismissClickListener
import app.ads.RewardedLoadCallback
import app.listeners.SvgDecoderFactory
import com.oblavel.bitbak2024.app.interstitial.InterstitialHolder
import app.listeners.ActionDispatcher
import homescreen.BusEventConsumer
import homescreen.AdLoadCallback
import homescreen.ConfigTask
import homescreen.CopyAssetsTask
import homescreen.DialogClickListener
import homescreen.FetchServersTask
import homescreen.FetchServersWithoutTestTask
import homescreen.InterstitialLoadCallback
import homescreen.MainActivityCallbacks
import homescreen.MainButtonClickListener
import homescreen.ObserverWrapper
import homescreen.MainActivityRunnable
import homescreen.RateUsClickListener
import com.oblavel.bitbak2024.databinding.AboutDialogBinding
import com.oblavel.bitbak2024.app.utils.ConnectivityListener
import rewardedads.RewardInterstitialHolder
import com.oblavel.bitbak2024.databinding.DialogBinding
import com.oblavel.bitbak2024.app.logging.ErrorLogger
import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest
import android.Manifest
import android.app.ActivityManager
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import appcontext.AppContext
import com.oblavel.bitbak2024.R
import com.oblavel.bitbak2024.app.App
import com.oblavel.bitbak2024.app.dto.LocationModel
import com.oblavel.bitbak2024.app.services.ConnectionTimerService
import com.oblavel.bitbak2024.app.ui.ConnectingActivity
import com.oblavel.bitbak2024.app.ui.connected.ConnectedActivity
import com.oblavel.bitbak2024.app.ui.cv.ButtonRegular
import com.oblavel.bitbak2024.app.ui.cv.TextViewBold
import com.oblavel.bitbak2024.app.ui.cv.TextViewRegular
import com.oblavel.bitbak2024.app.utils.ConnectivityReceiver
import com.oblavel.bitbak2024.app.v2ray.service.V2RayServiceManager
import com.oblavel.bitbak2024.app.v2ray.service.V2RayVpnService
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences
import com.bumptech.glide.Glide
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.rxjava3.disposables.Disposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import servers.ServerListManager
import container.AppContainer
import com.oblavel.bitbak2024.databinding.MainLayoutBinding
import com.oblavel.bitbak2024.databinding.MainBinding
import com.oblavel.bitbak2024.app.analytics.AnalyticsHelper
import com.oblavel.bitbak2024.databinding.IntDisLoadingDialogBinding
import java.util.Locale

@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity : Hilt_MainActivity(), OnUserEarnedRewardListener, ConnectivityListener {
    /**
     * Tag passed to ErrorLogger by most catch blocks in this class; TAG returns the same string
     * under the conventional name.
     */
    val logTag = "MainActivity"
    val TAG: String get() = logTag
    /**
     * Obtained through the viewModels() delegate, so it survives configuration changes and is read
     * through mainViewModel. Its isRunning value decides whether the start receiver continues and
     * what isVpnConnected reports.
     */
    private val viewModelDelegate: MainViewModel by viewModels()

    /**
     * The five bus subscriptions are assigned in subscribeBus and disposed in onDestroy. Because
     * they are lateinit, subscribeBus must have assigned all of them before onDestroy reads them.
     */
    private lateinit var passServerDataDisposable: Disposable
    private lateinit var passCustomServerDataDisposable: Disposable
    private lateinit var stopProxyServiceDisposable: Disposable
    private lateinit var startSMDActionDisposable: Disposable
    private lateinit var holderDDisposable: Disposable

    private val serverList: ArrayList<Any> = ArrayList()
    var selectedLocation: LocationModel? = null
    lateinit var connectingAnimation: Animation
    /**
     * Restored from SELECTED_LOCATION in onCreate and cleared in changeUiStateToDisconnected.
     * changeUiStateToConnecting indexes its servers list with selectedServerIndex, so that index
     * must stay inside the list.
     */
    var savedLocation: LocationModel? = null
    var selectedServerIndex = 0
    /**
     * Starts false. onCreate sets it true when SMART_ACTIVE is off, and onPause sets it true after
     * sending its stop broadcast, so later pauses do not repeat that broadcast.
     */
    var isSmartActive = false
    /**
     * Set by the three changeUiState methods. onResume reads this flag and isUiOnConnectedState to
     * pick the state to restore, and onStop reads both in its finish check.
     */
    var isOnConnectingState = false
    var isUiOnConnectedState = false
    /**
     * Set true by changeUiStateToConnected and cleared on disconnect. While it is true, onStop
     * does not finish the activity.
     */
    var btnVpnClicked = false
    /**
     * Created by showAutoConnectDialog. Connect transitions and failed server fetches dismiss or
     * hide it through ?. calls, so a null dialog makes those calls do nothing.
     */
    var autoConnectDialog: Dialog? = null
    var smartDialog: Dialog? = null
    /**
     * Kept after showAutoConnectDialog so that fetchAutoServers and fetchAutoServersWithoutTest
     * can reset the dialog's loading gif and message when a new search starts.
     */
    private var autoConnectBinding: DisconnectDialogBinding? = null
    var bindingHolder: MainLayoutBinding? = null
    var mainBinding: MainBinding? = null
    /**
     * Registered for CONNECTIVITY_CHANGE in registerReceivers. onResume sets
     * ConnectivityReceiver.listener to this activity, which implements ConnectivityListener.
     */
    private val connectivityReceiver = ConnectivityReceiver()
    var retryCount = 0
    /**
     * Both fetch methods set this back to false before a new search begins.
     */
    var isFetchingServers = false
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * When true, showRateUsDialog shows the "again" text and wires the cancel button to
     * ActionDispatcher instead of DialogClickListener.
     */
    var isRateUsRejected = false
    /**
     * Once true, later successful measurements in mMsgReceiver neither toast nor post
     * MainActivityRunnable code 14.
     */
    var isPingToastShown = false
    /**
     * Counts re-requests made after a -1 or 0 delay. It is never reset in this class, so its four
     * retries are shared by every measurement during the activity's life.
     */
    private var pingRetryCount = 0
    /**
     * Last delay parsed from MSG_MEASURE_DELAY_SUCCESS. completeConnection compares it with 8000;
     * its starting value of 0 passes that check.
     */
    private var pingMillis = 0L
    /**
     * True from onPause until onResume. While it is true, the start receiver sends a stop
     * broadcast instead of opening ConnectedActivity.
     */
    private var isInBackground = false
    private var smdDialogHolder: Dialog? = null
    /**
     * It has to be false for onStop to finish the activity, and onStop sets it to false again when
     * it does.
     */
    private var handleDismissedSMD = false
    var selectedServerEntry: CustomServer? = null

    /**
     * Assigned by showDisconnectDialog together with rDisconnectDialogBinding.
     */
    var disconnectDialog: Dialog? = null
    lateinit var rDisconnectDialogBinding: DialogBinding
    /**
     * The loading dialog shown while the connect interstitial path runs. Whether it is showing
     * gates connectIfNetworkAvailable, completeConnection and showConnectionFailed, and onStop
     * disconnects if it is still up.
     */
    var intConLoadingDialog: Dialog? = null
    private lateinit var rIntConLoadingDialogBinding: DialogBinding
    /**
     * True from showIntConLoadingDialog until showConnectionFailed. It lets onStop's finish check
     * pass even while isOnConnectingState is true.
     */
    var intConLoadingShown = false
    /**
     * A Handler of its own, so removeCallbacks in onStop and changeUiStateToDisconnected cancels
     * only the pending connect-delay step.
     */
    private val delayHandler = Handler(Looper.getMainLooper())
    private var connectDelayRunnable: ConnectDelayRunnable? = null
    var interstitialConnectAd: InterstitialAd? = null
    /**
     * While this dialog exists but is hidden, mMsgReceiver drops measurement results. It is
     * dismissed and cleared in onStop and onDestroy.
     */
    var loadingDialog: Dialog? = null
    private var coilLoader: ImageLoader? = null
    var isLoadingAd = false
    lateinit var rIntDisLoadingDialogBinding: IntDisLoadingDialogBinding

    /**
     * Raw speed strings from the speed broadcast; updateSpeedPublish parses them into the
     * displayed values.
     */
    private var downloadSpeedText: String = ""
    private var uploadSpeedText: String = ""
    val adsLogTag = "GoogleAdsLog"
    /**
     * Built in onCreate. startTimer checks isInitialized before using it, while resetTimer relies
     * on its own inner catch.
     */
    private lateinit var timerServiceIntent: Intent
    /**
     * Elapsed connection seconds taken from the timer broadcast. resetTimer sets it to 0.
     */
    private var timerSeconds: Int = 0
    var interstitialDisconnectAd: InterstitialAd? = null
    var rewardedInterstitialAd: RewardedInterstitialAd? = null

    /**
     * Handles service messages on the activity action: a stop reported by the service itself, or a
     * delay measurement result. Every other key is ignored.
     */
    private val mMsgReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // With a null intent the key is null, matches neither constant, and the broadcast has
            // no effect.
            val key = intent?.getIntExtra("key", 0)
            if (key != V2RayServiceManager.MSG_STOPPED_BY_ITSELF) {
                if (key == V2RayServiceManager.MSG_MEASURE_DELAY_SUCCESS) {
                    // Results are dropped while a loadingDialog exists but is hidden. When there
                    // is no loadingDialog at all, they are processed.
                    val dialog = loadingDialog
                    if (dialog != null && !dialog.isShowing) {
                        return
                    }
                    Log.e(
                        "mMsgReceiver",
                        "MainActivity MSG_MEASURE_DELAY_SUCCESS : " + intent?.getStringExtra("content")
                    )
                    // The service sends the delay as a string in "content". It is parsed to a Long
                    // and also kept in pingMillis for completeConnection.
                    val delay = intent?.getStringExtra("content")!!.toLong()
                    pingMillis = delay
                    // A delay of -1 or 0 re-sends MSG_MEASURE_DELAY while pingRetryCount is 0 to
                    // 3, which allows four retries. After that, -1 falls to showConnectionFailed,
                    // while 0 passes the next check and is toasted.
                    if ((delay == -1L || delay.toInt() == 0) && pingRetryCount < 4) {
                        InterstitialHolder.sendMsg(this@MainActivity, V2RayServiceManager.MSG_MEASURE_DELAY)
                        pingRetryCount++
                        return
                    }
                    // Example: 350 shows a single toast. 9000 or a final -1 calls
                    // showConnectionFailed, which acts only while intConLoadingDialog is showing.
                    if (delay != -1L && delay < 8000L) {
                        if (isPingToastShown) {
                            return
                        }
                        isPingToastShown = true
                        val pingText = getString(R.string.ping_result, delay)
                        Toast.makeText(this@MainActivity, pingText, Toast.LENGTH_LONG).show()
                        // With CONNECTION_PING on, showIntConLoadingDialog waits for this
                        // measurement instead of connecting at once, and MainActivityRunnable code
                        // 14 is posted 2 s after the toast.
                        if (AppPreferences.Key.CONNECTION_PING.getBoolean()) {
                            Handler(Looper.getMainLooper()).postDelayed(
                                MainActivityRunnable(this@MainActivity, 14),
                                2000L
                            )
                        }
                    } else {
                        showConnectionFailed()
                    }
                }
            } else {
                // The service stopped by itself: the UI switches to disconnected, and
                // MainActivityRunnable code 13 is posted 1.5 s later.
                changeUiStateToDisconnected()
                Log.d(logTag, "changeUiStateToDisConnectedBitBak -> 2")
                Handler(Looper.getMainLooper()).postDelayed(MainActivityRunnable(this@MainActivity, 13), 1500L)
            }
        }
    }

    /**
     * Receives speed texts, keeps the part after the arrow with all spaces removed, and writes it
     * into the speed layout.
     */
    private val updateSpeedPublish = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                downloadSpeedText = intent.getStringExtra("downloadSpeedText")!!
                uploadSpeedText = intent.getStringExtra("uploadSpeedText")!!

                // Example: "↓ 1.2 MB/s" cuts after the arrow to " 1.2 MB/s", then trim and space
                // removal give "1.2MB/s". If the arrow is missing, indexOf returns -1 and the +1
                // keeps the whole string.
                val startDownloadSpeed = downloadSpeedText.indexOf("↓") + 1
                val endDownloadSpeed = downloadSpeedText.length
                val dlSpeed =
                    downloadSpeedText.substring(startDownloadSpeed, endDownloadSpeed).trim()
                        .replace(" ", "")

                val startUploadSpeed = uploadSpeedText.indexOf("↑") + 1
                val endUploadSpeed = uploadSpeedText.length
                val ulSpeed =
                    uploadSpeedText.substring(startUploadSpeed, endUploadSpeed).trim()
                        .replace(" ", "")

                // A missing extra or a null mainBinding after onDestroy throws here; the catch
                // only logs it, so the previous speeds stay on screen.
                mainBinding!!.layoutSpeed.tvUploadSpeed.text = ulSpeed
                mainBinding!!.layoutSpeed.tvDownloadSpeed.text = dlSpeed
            } catch (e: Exception) {
                ErrorLogger.log(logTag, "onReceive", e, "updateSpeedPublish BroadcastReceiver")
            }
        }
    }

    /**
     * Handles the stop broadcast sent by checkConnectActivitySeen, onPause and the start receiver.
     * It clears the stored timer, marks the service stopped and restores the base limit before
     * switching the UI, which also sends MSG_STATE_STOP through disconnectV2ray.
     */
    private val stopV2rayServiceAndDisconnect = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                Log.d("CCBITBAK", "stopV2rayServiceAndDisconnect -> receiver listened!")

                AppPreferences.Key.CONNECTION_TIMER.setInt(0)
                AppContainer.setServiceStopped(true)
                // Copying the base limit into the increased limit undoes any doubling from
                // onUserEarnedReward.
                AppPreferences.Key.USER_CONNECTION_LIMIT_INCREASED.setInt(
                    AppPreferences.Key.USER_CONNECTION_LIMIT.getInt()
                )

                changeUiStateToDisconnected()
                Log.d(logTag, "changeUiStateToDisConnectedBitBak -> 10")
            } catch (e: Exception) {
                ErrorLogger.log(logTag, "onReceive", e, "stopV2rayServiceAndDisconnect BroadcastReceiver")
            }
        }
    }

    /**
     * Runs after the service has started. Depending on the ad settings, network and foreground
     * state, it either shows the connected UI, opens the connect interstitial loading dialog, or
     * sends a stop broadcast.
     */
    private val startV2rayServiceAndShowNotificationIntentFilter = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                // The service is marked running before any branch, so the early returns below
                // still leave it flagged as not stopped.
                AppContainer.setServiceStopped(false)

                // Without AdMob ads, no ad logic runs here; MainActivityRunnable code 15 is posted
                // after 1 s.
                if (!AppPreferences.Key.SHOW_ADMOB_ADS.getBoolean()) {
                    Handler(Looper.getMainLooper()).postDelayed(
                        MainActivityRunnable(this@MainActivity, 15),
                        1000L
                    )
                    return
                }

                // When ads are not loaded through the VPN, changeUiStateToConnecting has already
                // handled the connect interstitial, so the connected UI is shown at once.
                val loadAdsByVpn = AppPreferences.Key.LOAD_ADS_BY_VPN
                if (!loadAdsByVpn.getBoolean()) {
                    if (!loadAdsByVpn.getBoolean()) {
                        updateAdButtonVisibility()
                        changeUiStateToConnected()
                    }
                    return
                }

                // With no active network, or none of the cellular, Wi-Fi or VPN transports, the
                // receiver returns without changing the UI. Null capabilities make the !! throw,
                // and that also returns.
                val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetwork = connMgr.activeNetwork ?: return
                try {
                    val caps = connMgr.getNetworkCapabilities(activeNetwork)!!
                    if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                        !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                        !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    ) {
                        return
                    }
                } catch (e: Exception) {
                    return
                }

                // Nothing more happens unless the view model reports the service as running.
                if (mainViewModel.isRunning.value == true) {
                    if (!isInBackground) {
                        // If a connect interstitial is configured, the loading dialog takes over
                        // and later completes or fails the connection, so ConnectedActivity is not
                        // opened from here.
                        if (AppPreferences.Key.INT_CON_ACTIVE.getBoolean()) {
                            val adUnit = AppPreferences.Key.INTERSTITIAL_CONNECT_AD_UNIT.getString()
                            if (!adUnit.isNullOrEmpty()) {
                                showIntConLoadingDialog()
                                return
                            }
                        }
                        // Without a connect interstitial, the request is marked and the connected
                        // UI and ConnectedActivity follow at once.
                        AppContainer.setConnectionRequested(true)
                        updateAdButtonVisibility()
                        Log.d("changeuistatetoconnected", "changeuistatetoconnected -> 2")
                        changeUiStateToConnected()
                        Log.d("CONNECTED_ACTIVITY", "Call 6")

                        val connectedIntent = Intent(this@MainActivity, ConnectedActivity::class.java)
                        // Extras for ConnectedActivity come from the custom server first, then
                        // from the auto-connect location when AUTO_CONNECT is on. If neither
                        // applies, the saved location gives them.
                        if (selectedServerEntry != null) {
                            connectedIntent.putExtra("flag", selectedServerEntry!!.flagUrl)
                            connectedIntent.putExtra("name", selectedServerEntry!!.name)
                        } else if (selectedLocation != null && AppPreferences.Key.AUTO_CONNECT.getBoolean()) {
                            connectedIntent.putExtra("flag", selectedLocation!!.flagUrl)
                            connectedIntent.putExtra("name", selectedLocation!!.name)
                        } else if (savedLocation != null) {
                            connectedIntent.putExtra("flag", savedLocation!!.flagUrl)
                            connectedIntent.putExtra("name", savedLocation!!.name)
                        }
                        startActivity(connectedIntent)
                        return
                    }
                    // When the activity is in the background, a stop broadcast goes out, which
                    // stopV2rayServiceAndDisconnect receives and handles.
                    val stopIntent = Intent("rob2vpnStopV2rayServiceAndDisconnectIntentFilter")
                    Log.d("WSC", "4")
                    sendBroadcast(stopIntent)
                }
            } catch (e: Exception) {
                ErrorLogger.log(
                    logTag, "onReceive", e,
                    "startV2rayServiceAndShowNotificationIntentFilter BroadcastReceiver"
                )
            }
        }
    }

    /**
     * Lets other components switch this screen to the connected UI through a broadcast.
     */
    private val changeUiStateToConnectedBroadCastIntentFilter = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateAdButtonVisibility()
            changeUiStateToConnected()
        }
    }

    /**
     * Lets other components start the connection flow of connectV2ray through a broadcast.
     */
    private val connectV2rayBroadCastIntentFilter = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            connectV2ray()
        }
    }

    /**
     * Lets other components run checkConnectActivitySeen through a broadcast; any exception is
     * logged.
     */
    private val checkConnectActivitySeenIntentFilter = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                Log.d("CCBITBAK", "checkConnectActivitySeen -> receiver listened!")
                checkConnectActivitySeen()
            } catch (e: Exception) {
                ErrorLogger.log(logTag, "onReceive", e, "stopV2rayServiceAndDisconnect BroadcastReceiver")
            }
        }
    }

    /**
     * Receives elapsed seconds from the timer service. It disconnects near the limit, otherwise
     * updates the clock and may reveal the reward icon.
     */
    private val updateTime = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                timerSeconds = intent.getIntExtra("com.robvpn.robvpn2024.timeExtra", 0)
                val limitIncreased = AppPreferences.Key.USER_CONNECTION_LIMIT_INCREASED
                // The UI disconnects when five seconds or fewer remain. Example: limit 3600 and
                // timer 3596 leave 4, so changeUiStateToDisconnected runs.
                if (limitIncreased.getInt() - timerSeconds <= 5) {
                    changeUiStateToDisconnected()
                    return
                }
                val tvTimer = mainBinding!!.tvTimer
                // Days are dropped before formatting. Example: 3725 shows 01:02:05, and 90061
                // becomes 3661 and shows 01:01:01.
                val daySeconds = timerSeconds % 86400
                val hours = daySeconds / 3600
                val hourRest = daySeconds % 3600
                val minutes = hourRest / 60
                val seconds = hourRest % 60
                tvTimer.text = String.format("%02d:%02d:%02d", hours, minutes, seconds)
                if (isRewardAdEnabled()) {
                    // The icon appears only while the limit has not been doubled. Example: base
                    // 1800 with increased 1800 shows it; after a reward the increased limit is
                    // 3600, 1800 >= 3600 is false, and the icon stays hidden.
                    if (!mainBinding!!.icReward.isShown &&
                        AppPreferences.Key.USER_CONNECTION_LIMIT.getInt() >= limitIncreased.getInt()
                    ) {
                        // When the remote version is newer and the update is forced, the icon is
                        // kept hidden.
                        if ("20.0".toFloat() < AppContainer.getAppVersion() &&
                            AppContainer.getForceUpdate() == true
                        ) {
                            return
                        }
                        mainBinding!!.icReward.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                ErrorLogger.log(logTag, "onReceive", e, "updateTime BroadcastReceiver")
            }
        }
    }

    /**
     * Receives the result of the VPN consent screen that connectV2ray launches.
     */
    private val vpnPermissionLauncher =
        // As a plain MainActivityCallbacks it would be taken as a function and the result go to its bus role.
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), MainActivityCallbacks(this) as ActivityResultCallback<ActivityResult>)

    /**
     * Created as a field, so it is registered before the activity starts, as
     * registerForActivityResult requires. askNotificationPermission launches it.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), ActionDispatcher(2))

    companion object {
        @JvmStatic
        fun dismissDialog(dialog: Dialog?) {
            try {
                if (dialog != null && dialog.isShowing) {
                    dialog.dismiss()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        fun isRewardAdEnabled(): Boolean {
            if (!AppPreferences.Key.SHOW_ADMOB_ADS.getBoolean()) {
                return false
            }
            return AppPreferences.Key.REW_ACTIVE.getBoolean() &&
                    !AppPreferences.Key.REWARD_AD_UNIT.getString().isNullOrEmpty()
        }
    }

    /**
     * Starts the connect-interstitial wait: it replaces any earlier loading dialog, marks the
     * connection as requested, then either connects now or measures the ping first, and schedules
     * a ConnectDelayRunnable.
     */
    fun showIntConLoadingDialog() {
        val activityLifecycle = lifecycle
        try {
            // If the activity is not resumed, no dialog is made and no connection step runs, so
            // the request is dropped.
            if (!activityLifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                Log.e("showIntConLoadingDialog", "Activity is not RESUMED, won't create or show dialog")
            } else {
                // Any earlier dialog is dismissed and dropped first, so only one loading dialog
                // exists at a time.
                intConLoadingShown = true
                dismissDialog(intConLoadingDialog)
                intConLoadingDialog = null
                val dialog = Dialog(this@MainActivity)
                intConLoadingDialog = dialog
                dialog.window?.setDimAmount(0.4f)
                dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                rIntConLoadingDialogBinding = DialogBinding.inflateIntConLoading(layoutInflater)
                dialog.setContentView(rIntConLoadingDialogBinding.root as ConstraintLayout)

                // The dialog content is 90% of the screen width. Example: 1080 px gives 972 px.
                val width = (resources.displayMetrics.widthPixels * 0.9).toInt()
                val layoutParams = (rIntConLoadingDialogBinding.secondaryView as ConstraintLayout).layoutParams
                layoutParams.width = width
                (rIntConLoadingDialogBinding.secondaryView as ConstraintLayout).layoutParams = layoutParams

                dialog.setCancelable(false)
                if (activityLifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    dialog.show()
                } else {
                    Log.e("Dialog", "Activity is not in RESUMED state, not showing dialog")
                }
                AppContainer.setConnectionRequested(true)

                // With CONNECTION_PING off, the network check and ad load start now. With it on,
                // the connection waits for mMsgReceiver to receive the measured delay.
                if (!AppPreferences.Key.CONNECTION_PING.getBoolean()) {
                    connectIfNetworkAvailable()
                } else {
                    InterstitialHolder.sendMsg(this@MainActivity, V2RayServiceManager.MSG_MEASURE_DELAY)
                }

                // A ConnectDelayRunnable with code 1 is posted after CONNECT_DELAY seconds plus
                // 500 ms; for example, 3 gives 3500 ms. A negative setting posts nothing. onStop
                // and changeUiStateToDisconnected cancel it.
                connectDelayRunnable = ConnectDelayRunnable(this@MainActivity, 1)

                val connectDelay = AppPreferences.Key.CONNECT_DELAY
                if (connectDelay.getInt() >= 0) {
                    delayHandler.postDelayed(
                        connectDelayRunnable!!,
                        (connectDelay.getInt() * 1000 + 500).toLong()
                    )
                }
            }
        } catch (e: Exception) {
            ErrorLogger.log(logTag, "showIntConLoadingDialog", e, "")
        }
    }

    /**
     * Works only while the loading dialog is showing and the activity is resumed. It swaps the
     * dialog to a failure message and posts MainActivityRunnable code 5 two seconds later.
     */
    fun showConnectionFailed() {
        val dialog = intConLoadingDialog
        if (dialog != null && dialog.isShowing && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            intConLoadingShown = false
            val binding = rIntConLoadingDialogBinding
            (binding.contentView as TextViewRegular).visibility = View.GONE
            (binding.primaryView as ProgressBar).visibility = View.GONE
            (binding.statusView as TextViewBold).text = "Oops! Connection Failed!"
            (binding.iconView as ImageView).visibility = View.VISIBLE
            Handler(Looper.getMainLooper()).postDelayed(MainActivityRunnable(this@MainActivity, 5), 2000L)
        }
    }

    /**
     * Switches to the connected UI. It also restarts the timer service, may offer an update, ping
     * measurement, a first-connection reward prompt or a rate-us dialog, and counts the
     * connection.
     */
    fun changeUiStateToConnected() {
        try {
            btnVpnClicked = true
            AppPreferences.Key.IS_UI_ON_CONNECTED_STATE.setBoolean(true)
            isUiOnConnectedState = true

            // Both calls use ?., so a missing auto-connect dialog is skipped.
            autoConnectDialog?.dismiss()
            autoConnectDialog?.hide()

            Log.d("show-auto-dialog", "3")

            AppContainer.setAutoDialogShowing(false)

            isOnConnectingState = false
            // The reset shows 00:00:00 and stops the service; startTimer then restarts it seeded
            // with the stored CONNECTION_TIMER.
            resetTimer()
            startTimer()

            // A newer non-forced version shows the update dialog on every connect. A forced update
            // is handled below by showUpdateDialog and an early return.
            if ("20.0".toFloat() < AppContainer.getAppVersion() &&
                AppContainer.getForceUpdate() == false
            ) {
                showAppUpdateDialog()
            }
            runOnUiThread(MainActivityRunnable(this@MainActivity, 1))

            InterstitialHolder.sendMsg(this@MainActivity, 9993)

            mainBinding!!.connectionStateText.text = getString(R.string.state_connected)
            mainBinding!!.connectionStateText.setTextColor(getColor(R.color.state_connected_text))
            mainBinding!!.tvTimer.visibility = View.VISIBLE
            mainBinding!!.btnConnect.visibility = View.VISIBLE
            mainBinding!!.btnConnecting.visibility = View.GONE
            mainBinding!!.layoutSpeed.root.visibility = View.VISIBLE

            if (App.language == "fa") {
                mainBinding!!.btnConnect.setImageResource(R.drawable.button_connected_fa)
            } else {
                mainBinding!!.btnConnect.setImageResource(R.drawable.button_connected_en)
            }

            // stopConnectingAnimation reads the lateinit animation directly, so it is guarded
            // here.
            if (::connectingAnimation.isInitialized && connectingAnimation.hasStarted()) {
                stopConnectingAnimation()
            }

            // When isVpnConnected holds and a location is known, a ping is requested; the result
            // arrives in mMsgReceiver.
            if (isVpnConnected() && savedLocation != null) {
                InterstitialHolder.sendMsg(this@MainActivity, V2RayServiceManager.MSG_MEASURE_DELAY)
            }

            // With a forced update, this return skips the reward prompt, the connection count and
            // the rate-us dialog.
            if ("20.0".toFloat() < AppContainer.getAppVersion() &&
                AppContainer.getForceUpdate() == true
            ) {
                showUpdateDialog()
                return
            }

            // On a first connection with rewards enabled, MainActivityRunnable code 2 is posted
            // after 1 s, but not while the activity is finishing.
            if (AppPreferences.Key.IS_FIRST_CONNECTION.getBoolean() &&
                isRewardAdEnabled() && !isFinishing
            ) {
                Handler(Looper.getMainLooper()).postDelayed(MainActivityRunnable(this@MainActivity, 2), 1000L)
            }

            // Both branches give the same stored result: 0 becomes 1, and 4 becomes 5.
            val connectionCount = AppPreferences.Key.CONNECTION_COUNT
            if (connectionCount.getInt() == 0) {
                connectionCount.setInt(1)
            } else {
                connectionCount.setInt(connectionCount.getInt() + 1)
            }

            // The rate-us dialog shows on every fifth connection (5, 10, 15…) and only when
            // IS_IRANIAN_USER is set.
            if (connectionCount.getInt() % 5 == 0 &&
                AppPreferences.Key.IS_IRANIAN_USER.getBoolean()
            ) {
                Log.d("CONNECTION_COUNT", connectionCount.getInt().toString())
                showRateUsDialog()
            }
        } catch (e: Exception) {
            ErrorLogger.log(logTag, "changeUiStateToConnected", e, "")
        }
    }

    /**
     * Shows the connecting UI, then either starts the VPN directly or hands off to
     * ConnectingActivity when a connect interstitial is configured and ads are not loaded through
     * the VPN.
     */
    fun changeUiStateToConnecting() {
        try {
            // The connected and requested flags are cleared before a path is chosen; only the
            // direct-connect path sets connection requested again.
            AppPreferences.Key.IS_UI_ON_CONNECTED_STATE.setBoolean(false)
            AppContainer.setAutoDialogShowing(false)
            AppContainer.setConnectionRequested(false)
            isUiOnConnectedState = false

            autoConnectDialog?.dismiss()
            autoConnectDialog?.hide()

            isOnConnectingState = true
            mainBinding!!.btnConnect.visibility = View.GONE
            mainBinding!!.btnConnecting.visibility = View.VISIBLE
            mainBinding!!.layoutSpeed.root.visibility = View.INVISIBLE
            startConnectingAnimation()
            mainBinding!!.connectionStateText.text = getString(R.string.state_connecting)
            mainBinding!!.connectionStateText.setTextColor(Color.BLACK)
            mainBinding!!.tvTimer.visibility = View.GONE

            // Without AdMob ads, the VPN starts at once.
            if (!AppPreferences.Key.SHOW_ADMOB_ADS.getBoolean()) {
                connectV2ray()
                return
            }

            // Ads not loaded through the VPN plus a configured connect interstitial:
            // ConnectingActivity gets the selected server's address as "Config" and no VPN starts
            // here. Example: three servers with selectedServerIndex 2 pass the third address. An
            // index out of range throws, and the catch logs it.
            if (!AppPreferences.Key.LOAD_ADS_BY_VPN.getBoolean()) {
                if (AppPreferences.Key.INT_CON_ACTIVE.getBoolean()) {
                    val adUnit = AppPreferences.Key.INTERSTITIAL_CONNECT_AD_UNIT.getString()
                    if (!adUnit.isNullOrEmpty()) {
                        val intent = Intent(this, ConnectingActivity::class.java)
                        savedLocation?.let { location ->
                            intent.putExtra(
                                "Config",
                                location.servers[selectedServerIndex].address
                            )
                        }
                        startActivity(intent)
                        return
                    }
                }
                AppContainer.setConnectionRequested(true)
                connectV2ray()
            } else {
                connectV2ray()
            }
        } catch (e: Exception) {
            ErrorLogger.log(logTag, "changeUiStateToConnecting", e, "")
        }
    }

    /**
     * Returns the screen to disconnected. It cancels the pending connect delay, restores the base
     * limit, clears the chosen location and default flag, stops the service and the timer, and
     * resets the buttons and text.
     */
    fun changeUiStateToDisconnected() {
        val tag = logTag
        try {
            // The pending delay step is cancelled first, so it cannot run after the disconnect.
            connectDelayRunnable?.let {
                delayHandler.removeCallbacks(it)
            }
            connectDelayRunnable = null
            AppPreferences.Key.IS_UI_ON_CONNECTED_STATE.setBoolean(false)
            isUiOnConnectedState = false

            if (AppPreferences.Key.APP_LAUNCH_COUNT.getInt() > 1 &&
                !AppPreferences.Key.IS_IRANIAN_USER.getBoolean()
            ) {
                AppPreferences.Key.CONNECTION_STATUS.getBoolean()
            }

            // Undoes any reward doubling, so the next connection starts with the base limit.
            AppPreferences.Key.USER_CONNECTION_LIMIT_INCREASED.setInt(
                AppPreferences.Key.USER_CONNECTION_LIMIT.getInt()
            )
            isOnConnectingState = false
            btnVpnClicked = false

            // This inner try keeps a failed UI reset from skipping disconnectV2ray and the rest of
            // the method.
            try {
                mainBinding!!.layoutSpeed.tvUploadSpeed.text = "0 Mbp/S"
                mainBinding!!.layoutSpeed.tvDownloadSpeed.text = "0 Mbp/S"
                savedLocation = null

                mainBinding!!.tvCountryName.text = getString(R.string.choose_location)
                mainBinding!!.tvServerName.visibility = View.GONE
                mainBinding!!.btnChangeServer.visibility = View.GONE

                val ivCountryFlag = mainBinding!!.ivCountryFlag
                val flagDrawable = getDrawable(R.drawable.flag_default)
                val imageLoader = Coil.imageLoader(ivCountryFlag.context)
                val request = ImageRequest.Builder(ivCountryFlag.context)
                request.data(flagDrawable)
                request.target(ivCountryFlag)
                request.decoderFactory(SvgDecoderFactory(5))
                imageLoader.enqueue(request.build())
            } catch (e: Exception) {
                ErrorLogger.log(tag, "changeUiStateToDisConnected", e, "clear selected server")
            }
            // Runs after the location is cleared. It resets CONNECTION_TIMER, marks the service
            // stopped and sends MSG_STATE_STOP.
            disconnectV2ray()
            resetTimer()
            stopConnectingAnimation()

            if (App.language == "fa") {
                mainBinding!!.btnConnect.setImageResource(R.drawable.button_disconnected_fa)
            } else {
                mainBinding!!.btnConnect.setImageResource(R.drawable.button_disconnected_en)
            }
            mainBinding!!.connectionStateText.text = getString(R.string.state_disconnected)
            mainBinding!!.connectionStateText.setTextColor(getColor(R.color.state_disconnected_text))

            // The reward icon stays hidden until updateTime shows it again.
            mainBinding!!.icReward.visibility = View.INVISIBLE
            mainBinding!!.tvTimer.visibility = View.GONE
            mainBinding!!.btnConnect.visibility = View.VISIBLE
            mainBinding!!.btnConnecting.visibility = View.GONE
            mainBinding!!.layoutSpeed.root.visibility = View.INVISIBLE
        } catch (e: Exception) {
            ErrorLogger.log(tag, "changeUiStateToDisConnected", e, "")
        }
    }

    /**
     * Handles forced updates at launch. Example: FORCE_LIMIT 2 does nothing, and FORCE_LIMIT 4 or
     * more shows showAppUpdateDialog. Newer non-forced versions are left to
     * changeUiStateToConnected.
     */
    fun checkAppUpdate() {
        try {
            // "20.0" is the installed app version
            if ("20.0".toFloat() < AppContainer.getAppVersion()) {
                val forceUpdate = AppContainer.getForceUpdate()
                if (forceUpdate == true && AppPreferences.Key.FORCE_LIMIT.getInt() < 4) {
                    return
                }
                if (AppContainer.getForceUpdate() == true) {
                    showAppUpdateDialog()
                }
            }
        } catch (e: Exception) {
            ErrorLogger.log(logTag, "checkAppUpdate", e, "")
        }
    }

    /**
     * Sends the stop broadcast when the connecting screen is not in front and
     * IS_CONNECTING_ACTIVITY_NOT_SEEN is false, but only with ads on and IS_IRANIAN_USER set.
     */
    fun checkConnectActivitySeen() {
        Log.d(
            "CCBITBAK",
            "checkConnectActivitySeen -> smartActive = ${AppPreferences.Key.SMART_ACTIVE.getBoolean()}"
        )
        // The smart ads scenario turns this check off completely.
        if (AppPreferences.Key.smartAdsScenario.getBoolean()) {
            return
        }

        // getRunningTasks still returns the caller's own tasks, which is all this check needs to
        // see whether ConnectingActivity is on top.
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val taskList = am.getRunningTasks(1)
        if (taskList.isNotEmpty()) {
            val topActivity = taskList[0].topActivity
            if (topActivity?.className == ConnectingActivity::class.java.name) {
                return
            }
        }

        if (!AppPreferences.Key.IS_CONNECTING_ACTIVITY_NOT_SEEN.getBoolean() &&
            AppPreferences.Key.SHOW_ADMOB_ADS.getBoolean() &&
            AppPreferences.Key.IS_IRANIAN_USER.getBoolean()
        ) {
            val stopIntent = Intent("rob2vpnStopV2rayServiceAndDisconnectIntentFilter")
            Log.d("WSC", "1")
            sendBroadcast(stopIntent)
        }
    }

    /**
     * Asks for VPN consent if needed, otherwise starts the V2Ray service at once. A failing start
     * is logged without changing the UI.
     */
    fun connectV2ray() {
        val tag = logTag
        try {
            // prepare returns null once consent has been granted, so only the first connection
            // shows the system dialog.
            val intent = VpnService.prepare(this@MainActivity)
            if (intent == null) {
                try {
                    V2RayServiceManager.startV2Ray(this@MainActivity)
                } catch (e: Exception) {
                    ErrorLogger.log(tag, "startV2Ray", e, "")
                }
            } else {
                // The consent result goes to MainActivityCallbacks through vpnPermissionLauncher.
                vpnPermissionLauncher.launch(intent)
            }
        } catch (e: Exception) {
            ErrorLogger.log(tag, "connectV2ray", e, "")
        }
    }

    /**
     * Chooses a target directory and copies assets there on a background thread.
     */
    fun copyAssets() {
        try {
            // getExternalFilesDir can return null when shared storage is unavailable; in that case
            // the private "assets" directory is used.
            val externalFilesDir = getExternalFilesDir("assets")
            val absolutePath = if (externalFilesDir == null) {
                getDir("assets", Context.MODE_PRIVATE).absolutePath
            } else {
                externalFilesDir.absolutePath
            }
            // Runs on the IO dispatcher in lifecycleScope, so the copy is cancelled when the
            // activity is destroyed.
            lifecycleScope.launch(Dispatchers.IO) { CopyAssetsTask(this@MainActivity, absolutePath).run() }
        } catch (e: Exception) {
            ErrorLogger.log(logTag, "copyAssets", e, "")
        }
    }

    /**
     * Stops the connection by message and resets the stored timer. The UI is left to the caller.
     */
    fun disconnectV2ray() {
        try {
            AppPreferences.Key.CONNECTION_TIMER.setInt(0)
            AppContainer.setServiceStopped(true)
            InterstitialHolder.sendMsg(this@MainActivity, V2RayServiceManager.MSG_STATE_STOP)
        } catch (e: Exception) {
            ErrorLogger.log(logTag, "disConnectV2ray", e, "")
        }
    }

    /**
     * Prepares the auto-connect dialog for a new search, clears the server list, and starts
     * FetchServersTask only when a usable network exists; otherwise the dialog is hidden and a
     * no-internet toast is shown.
     */
    fun fetchAutoServers() {
        try {
            // Failures while resetting the dialog UI are ignored, so the fetch still goes ahead.
            isFetchingServers = false
            autoConnectBinding?.let { binding ->
                Glide.with(applicationContext).asGif().load(R.drawable.loading_gif).into(binding.primaryView as ImageView)
            }
            AppPreferences.Key.SERVER_FIND.setBoolean(false)
            autoConnectBinding?.let { binding ->
                val loadingText = binding.messageView as TextViewRegular?
                loadingText?.text = getText(R.string.searching_server)
            }
        } catch (_: Exception) {
        }
        // The server list is cleared before the network check, so it is empty even when no fetch
        // starts.
        ServerListManager.reset()
        try {
            val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connMgr.activeNetwork
            if (activeNetwork != null) {
                var isNetworkAvailable = false
                try {
                    val caps = connMgr.getNetworkCapabilities(activeNetwork)!!
                    isNetworkAvailable = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                } catch (e: Exception) {
                }
                if (isNetworkAvailable) {
                    // lifecycleScope launches on the main dispatcher and ties the task to the
                    // activity lifecycle.
                    lifecycleScope.launch { FetchServersTask(this@MainActivity).run() }
                    return
                }
            }
            // This failure path, and the catch below, hide the dialog, clear the showing flag and
            // show a no-internet toast.
            autoConnectDialog?.hide()
            Log.d("show-auto-dialog", "12")
            AppContainer.setAutoDialogShowing(false)
            Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            autoConnectDialog?.hide()
            Log.d("show-auto-dialog", "13")
            AppContainer.setAutoDialogShowing(false)
            Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Same flow as fetchAutoServers, but it runs FetchServersWithoutTestTask and logs UI-reset
     * failures instead of dropping them.
     */
    fun fetchAutoServersWithoutTest() {
        try {
            isFetchingServers = false
            autoConnectBinding?.let { binding ->
                Glide.with(applicationContext).asGif().load(R.drawable.loading_gif).into(binding.primaryView as ImageView)
            }
            AppPreferences.Key.SERVER_FIND.setBoolean(false)
            autoConnectBinding?.let { binding ->
                val loadingText = binding.messageView as TextViewRegular?
                loadingText?.text = getText(R.string.searching_server)
            }
        } catch (e: Exception) {
            Log.d("fetchAutoServersWithoutTest", "Ex = $e")
        }
        ServerListManager.reset()
        try {
            val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connMgr.activeNetwork
            if (activeNetwork != null) {
                var isNetworkAvailable = false
                try {
                    val caps = connMgr.getNetworkCapabilities(activeNetwork)!!
                    isNetworkAvailable = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                } catch (e: Exception) {
                }
                if (isNetworkAvailable) {
                    lifecycleScope.launch { FetchServersWithoutTestTask(this@MainActivity).run() }
                    return
                }
            }
            autoConnectDialog?.hide()
            AppContainer.setAutoDialogShowing(false)
            Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            autoConnectDialog?.hide()
            AppContainer.setAutoDialogShowing(false)
            Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Public read access to the delegated view model.
     */
    val mainViewModel: MainViewModel get() = viewModelDelegate

    /**
     * Shows a measured ping as the same toast that mMsgReceiver shows for the service's measurement.
     */
    fun showPingResult(pingTime: Int, activity: MainActivity) {
        // The toast uses the activity passed in as its context, while the string comes from this
        // instance.
        Toast.makeText(activity, getString(R.string.ping_result, pingTime), Toast.LENGTH_LONG).show()
    }

    /**
     * Completes a pending connection when the last ping was at most 8000 ms. Example: 350
     * proceeds, while 9000 calls showConnectionFailed.
     */
    fun completeConnection() {
        if (pingMillis <= 8000L) {
            val dialog = intConLoadingDialog
            // Nothing happens unless the loading dialog is still showing and the activity is
            // resumed.
            if (dialog != null && dialog.isShowing && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                dismissDialog(intConLoadingDialog)
                updateAdButtonVisibility()
                changeUiStateToConnected()
                Log.d("CONNECTED_ACTIVITY", "Call 5")
            }
        } else {
            showConnectionFailed()
        }
    }

    /**
     * Runs ConfigTask on the IO dispatcher and returns its Job.
     */
    fun launchConfigTask(config: String) =
        lifecycleScope.launch(Dispatchers.IO) { ConfigTask(this@MainActivity, config).run() }

    /**
     * Creates the Analytics instance inside the log call and requests the messaging token;
     * MainActivityCallbacks receives the token result.
     */
    fun initFirebase() {
        try {
            Log.d("firebaseINIT*", "done : " + FirebaseAnalytics.getInstance(this))
            FirebaseMessaging.getInstance().token.addOnCompleteListener(MainActivityCallbacks(this))
        } catch (e: Exception) {
            ErrorLogger.log(logTag, "initFireBase", e, "FirebaseMessaging.getInstance()")
        }
    }

    /**
     * App.language "fa" selects the Persian button images; any other value uses the English ones.
     */
    fun initViewsBasedOnSelectedLanguage() {
        try {
            if (App.language == "fa") {
                mainBinding!!.btnConnecting.setImageResource(R.drawable.button_connecting_fa)
                mainBinding!!.btnConnect.setImageResource(R.drawable.button_disconnected_fa)
            } else {
                mainBinding!!.btnConnecting.setImageResource(R.drawable.button_connecting_en)
                mainBinding!!.btnConnect.setImageResource(R.drawable.button_disconnected_en)
            }
        } catch (e: Exception) {
            ErrorLogger.log(logTag, "initViewsBasedOnSelectedLanguage", e, "")
        }
    }

    /**
     * Sets the default images, text and click handlers of the main screen; called from onCreate
     * before any state is restored.
     */
    fun initViews() {
        val tag = logTag
        try {
            mainBinding!!.ivConnectionBackground.setImageResource(R.drawable.connection_background)
            setupMenuListeners()
            mainBinding!!.serverHintView.visibility = View.GONE
            initViewsBasedOnSelectedLanguage()
            mainBinding!!.layoutAdLoading.ivAdLoading.visibility = View.GONE
            // Integer division gives whole minutes. Example: 1800 s shows "+ 30 Mins", and 90 s
            // shows "+ 1 Mins".
            val limitMinutes = AppPreferences.Key.USER_CONNECTION_LIMIT.getInt() / 60
            mainBinding!!.tvTimerMax.text = "+ $limitMinutes Mins"
            mainBinding!!.layoutAdLoading.ivAdIcon.visibility = View.GONE

            val ivCountryFlag = mainBinding!!.ivCountryFlag
            val flagResource: Int = R.drawable.flag_default
            val imageLoader = Coil.imageLoader(ivCountryFlag.context)
            val request = ImageRequest.Builder(ivCountryFlag.context)
            request.data(flagResource)
            request.target(ivCountryFlag)
            // Only the decoder setup has its own catch, so the flag request is still sent if that
            // step fails.
            try {
                request.decoderFactory(SvgDecoderFactory(2))
            } catch (e: Exception) {
                ErrorLogger.log(tag, "initViews", e, "ivCountryFlag.load")
            }
            imageLoader.enqueue(request.build())

            // Each button gets a MainButtonClickListener with its own code, 1 to 4.
            mainBinding!!.btnChangeServer.setOnClickListener(MainButtonClickListener(this, 1))
            mainBinding!!.btnConnect.setOnClickListener(MainButtonClickListener(this, 2))
            mainBinding!!.lottieAnimation.setOnClickListener(MainButtonClickListener(this, 3))
            mainBinding!!.btnConnecting.setOnClickListener(MainButtonClickListener(this, 4))
        } catch (e: Exception) {
            ErrorLogger.log(tag, "initViews", e, "")
        }
    }

    /**
     * A true CONNECTION_STATUS always gives false. Otherwise the result follows isRunning, and a
     * null value counts as connected because only false is rejected.
     */
    fun isVpnConnected(): Boolean {
        if (AppPreferences.Key.CONNECTION_STATUS.getBoolean()) {
            return false
        }
        return mainViewModel.isRunning.value != false
    }

    /**
     * getRunningServices still lists the app's own services. The match needs both the service
     * class name and this package.
     */
    fun isV2RayServiceRunning(): Boolean {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (info in am.getRunningServices(Int.MAX_VALUE)) {
            if (V2RayVpnService::class.java.name == info.service.className &&
                info.service.packageName == packageName
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Requests the connect interstitial; InterstitialLoadCallback code 0 continues the flow. A
     * null ad unit makes the !! throw, and the catch only logs it.
     */
    fun loadInterstitialConnectByVpn() {
        try {
            val adUnit = AppPreferences.Key.INTERSTITIAL_CONNECT_AD_UNIT.getString()!!
            val request = AdManagerAdRequest.Builder().build()
            InterstitialAd.load(this, adUnit, request, InterstitialLoadCallback(this, 0))

            val bundle = Bundle()
            bundle.putString("label", "Interstitial")
            bundle.putString("detail", "ByVPN")
            // The event is logged when the request is made, not when the ad loads.
            FirebaseAnalytics.getInstance(AppContext.getContext()).logEvent("IntConReqLoad20.0", bundle)
        } catch (e: Exception) {
            ErrorLogger.log(logTag, "loadInterstitialConnectByVPN", e, "")
        }
    }

    /**
     * Has no try block, so a null ad unit or a failing load call throws to the caller.
     * InterstitialLoadCallback code 1 handles the result.
     */
    fun loadInterstitialDisconnectByVpn() {
        val adUnit = AppPreferences.Key.INTERSTITIAL_DISCONNECT_AD_UNIT.getString()!!
        val request = AdManagerAdRequest.Builder().build()
        InterstitialAd.load(this, adUnit, request, InterstitialLoadCallback(this, 1))

        val bundle = Bundle()
        bundle.putString("label", "InterstitialDisconnect")
        bundle.putString("detail", "ByVPN")
        AnalyticsHelper.logEvent(bundle, "IntDisReqload20.0")
    }

    /**
     * A null or empty reward ad unit sends no request and logs no event.
     */
    fun loadRewardedInterstitialDisconnect() {
        val adUnit = AppPreferences.Key.REWARD_AD_UNIT.getString()
        val request = AdManagerAdRequest.Builder().build()
        if (!adUnit.isNullOrEmpty()) {
            RewardedInterstitialAd.load(this, adUnit, request, RewardedLoadCallback(this, 1))

            val bundle = Bundle()
            bundle.putString("label", "RewardedInterstitialDisconnect")
            bundle.putString("detail", "ByVPN")
            AnalyticsHelper.logEvent(bundle, "RewIntDisReqload20.0")
        }
    }

    /**
     * Registers the eight app and connectivity receivers. onDestroy unregisters each of them, so
     * this must run exactly once per instance before the activity is destroyed.
     */
    fun registerReceivers() {
        // Android 13 added the export-flag overload. All registrations share one try, so a failure
        // skips the ones after it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                registerReceiver(
                    updateTime,
                    IntentFilter("com.robvpn.robvpn2024.timerUpdated"),
                    Context.RECEIVER_NOT_EXPORTED
                )
                registerReceiver(
                    updateSpeedPublish,
                    IntentFilter("rob2vpnPublishDownloadUploadSpeedIntentFilter"),
                    Context.RECEIVER_NOT_EXPORTED
                )
                registerReceiver(
                    stopV2rayServiceAndDisconnect,
                    IntentFilter("rob2vpnStopV2rayServiceAndDisconnectIntentFilter"),
                    Context.RECEIVER_NOT_EXPORTED
                )
                registerReceiver(
                    startV2rayServiceAndShowNotificationIntentFilter,
                    IntentFilter("rob2vpnStartV2rayServiceAndShowNotificationIntentFilter"),
                    Context.RECEIVER_NOT_EXPORTED
                )
                registerReceiver(
                    connectivityReceiver,
                    IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"),
                    Context.RECEIVER_NOT_EXPORTED
                )
                registerReceiver(
                    changeUiStateToConnectedBroadCastIntentFilter,
                    IntentFilter("rob2vpnchangeUiStateToConnectedBroadCastIntentFilter"),
                    Context.RECEIVER_NOT_EXPORTED
                )
                registerReceiver(
                    connectV2rayBroadCastIntentFilter,
                    IntentFilter("rob2vpnconnectV2rayBroadCastIntentFilter"),
                    Context.RECEIVER_NOT_EXPORTED
                )
                registerReceiver(
                    checkConnectActivitySeenIntentFilter,
                    IntentFilter("rob2vpncheckConnectActivitySeenIntentFilter"),
                    Context.RECEIVER_NOT_EXPORTED
                )
            } catch (e: Exception) {
                Log.d("TIRAMISU", "2 -> $e")
            }
        } else {
            // Before Android 13, ContextCompat applies the not-exported flag where the platform
            // supports it.
            ContextCompat.registerReceiver(
                this,
                updateTime,
                IntentFilter("com.robvpn.robvpn2024.timerUpdated"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            ContextCompat.registerReceiver(
                this,
                updateSpeedPublish,
                IntentFilter("rob2vpnPublishDownloadUploadSpeedIntentFilter"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            ContextCompat.registerReceiver(
                this,
                stopV2rayServiceAndDisconnect,
                IntentFilter("rob2vpnStopV2rayServiceAndDisconnectIntentFilter"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            ContextCompat.registerReceiver(
                this,
                startV2rayServiceAndShowNotificationIntentFilter,
                IntentFilter("rob2vpnStartV2rayServiceAndShowNotificationIntentFilter"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            // The system connectivity broadcast is registered without a flag on these versions.
            registerReceiver(connectivityReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
            ContextCompat.registerReceiver(
                this,
                changeUiStateToConnectedBroadCastIntentFilter,
                IntentFilter("rob2vpnchangeUiStateToConnectedBroadCastIntentFilter"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            ContextCompat.registerReceiver(
                this,
                connectV2rayBroadCastIntentFilter,
                IntentFilter("rob2vpnconnectV2rayBroadCastIntentFilter"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            ContextCompat.registerReceiver(
                this,
                checkConnectActivitySeenIntentFilter,
                IntentFilter("rob2vpncheckConnectActivitySeenIntentFilter"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
    }

    /**
     * Stops the timer service and resets the display to 00:00:00.
     */
    fun resetTimer() {
        val tag = logTag
        try {
            try {
                // This inner catch also covers a timerServiceIntent that is not initialized yet,
                // so the display still resets.
                stopService(timerServiceIntent)
            } catch (e: Exception) {
                ErrorLogger.log(tag, "stopTimer", e, "")
            }

            timerSeconds = 0
            val tvTimer = mainBinding!!.tvTimer
            val daySeconds = timerSeconds % 86400
            val hours = daySeconds / 3600
            val hourRest = daySeconds % 3600
            val minutes = hourRest / 60
            val seconds = hourRest % 60
            tvTimer.text = String.format("%02d:%02d:%02d", hours, minutes, seconds)
        } catch (e: Exception) {
            ErrorLogger.log(tag, "resetTimer", e, "")
        }
    }

    /**
     * Applies App.language as the default locale and as the base context's locale before super, so
     * resources resolve in that language.
     */
    override fun attachBaseContext(context: Context?) {
        val locale = Locale(App.language)
        Locale.setDefault(locale)
        val configuration: Configuration? = context?.resources?.configuration
        var newBase = context
        if (configuration != null) {
            configuration.setLocale(locale)
            // If no configuration context can be made, the original context is kept.
            val localizedContext = context!!.createConfigurationContext(configuration)
            if (localizedContext != null) {
                newBase = localizedContext
            }
        }
        super.attachBaseContext(newBase)
    }

    /**
     * Opens an email draft to EMAIL_ADDRESS with a fixed subject and the given text; with no email
     * app, only a toast is shown.
     */
    fun sendEmail(message: String) {
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps.
        emailIntent.data = Uri.parse("mailto:")
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(AppPreferences.Key.EMAIL_ADDRESS.getString()))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "App Support - rob2vpn - V20.0")
        emailIntent.putExtra(Intent.EXTRA_TEXT, message)
        try {
            startActivity(Intent.createChooser(emailIntent, "Send Email"))
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(
                this@MainActivity,
                "No email client installed.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * The four menu items get MainButtonClickListener codes 6 to 9.
     */
    fun setupMenuListeners() {
        mainBinding!!.menu.firstItem.setOnClickListener(MainButtonClickListener(this, 6))
        mainBinding!!.menu.secondItem.setOnClickListener(MainButtonClickListener(this, 7))
        mainBinding!!.menu.thirdItem.setOnClickListener(MainButtonClickListener(this, 8))
        mainBinding!!.menu.fourthItem.setOnClickListener(MainButtonClickListener(this, 9))
    }

    /**
     * Starts the view model's link to the service: isRunning starts as false, the view model's
     * receiver is registered, and the service is asked to register this client.
     */
    fun observeViewModel() {
        val viewModel = mainViewModel
        viewModel.isRunning.value = false

        val receiver = viewModel.mMsgReceiver
        // The receiver is registered on the application context, not on the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            viewModel.getApplication<App>().registerReceiver(
                receiver,
                IntentFilter("com.robvpn.robvpn2024.action.activity"),
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            ContextCompat.registerReceiver(
                viewModel.getApplication<App>(),
                receiver,
                IntentFilter("com.robvpn.robvpn2024.action.activity"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }

        // Registering as a client asks the service to send its replies to the activity action
        // filter.
        InterstitialHolder.sendMsg(viewModel.getApplication<App>(), V2RayServiceManager.MSG_REGISTER_CLIENT)
        val eventLiveData = mainViewModel.eventLiveData
        // The observer is tied to this activity's lifecycle, so it stops receiving events once the
        // activity is destroyed.
        eventLiveData.observe(this, ObserverWrapper(AdLoadCallback(1)))
    }

    /**
     * Stops any running connection and shows a non-cancelable auto-connect dialog; only its action
     * button, code 12, continues.
     */
    fun showAutoConnectDialog() {
        try {
            // The stop is sent before the dialog is built; a failure there is only printed.
            InterstitialHolder.sendMsg(this, V2RayServiceManager.MSG_STATE_STOP)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            val dialog = Dialog(this@MainActivity)
            autoConnectDialog = dialog
            dialog.window?.setDimAmount(0.4f)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The binding is kept so the fetch methods can update this dialog's loading gif and
            // message.
            autoConnectBinding = DisconnectDialogBinding.inflateAutoConnect(dialog.layoutInflater)
            autoConnectDialog!!.setCancelable(false)
            autoConnectDialog!!.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            dialog.setContentView(autoConnectBinding!!.root as LinearLayoutCompat)
            // Connect transitions and failed fetches reset this flag to false.
            AppContainer.setAutoDialogShowing(true)
            val params = (autoConnectBinding!!.secondaryView as LinearLayoutCompat).layoutParams
            (autoConnectBinding!!.secondaryView as LinearLayoutCompat).layoutParams = params
            (autoConnectBinding!!.actionView as TextViewBold).setOnClickListener(MainButtonClickListener(this, 12))
            dialog.show()
        } catch (ex: Exception) {
            ErrorLogger.log(logTag, "showAutoConnectDialog", ex, "")
        }
    }

    /**
     * Shows a cancelable confirm dialog: dismiss uses DialogDismissClickListener code 8, and
     * confirm uses DialogClickListener code 3.
     */
    fun showCancelConnectionDialog() {
        try {
            val cancelDialog = Dialog(this@MainActivity)
            cancelDialog.window?.setDimAmount(0.4f)
            cancelDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val cancelDialogBinding = AboutDialogBinding.inflate(cancelDialog.layoutInflater)
            val contentView = cancelDialogBinding.contentView

            cancelDialogBinding.dismissButton.setOnClickListener(
                DialogDismissClickListener(cancelDialog, 8)
            )
            cancelDialogBinding.confirmButton.setOnClickListener(
                DialogClickListener(cancelDialog, this, 3)
            )

            // 90% of the screen width, applied to the content view after setContentView.
            val width = (resources.displayMetrics.widthPixels * 0.9).toInt()
            cancelDialog.setContentView(cancelDialogBinding.root)

            val layoutParams = contentView.layoutParams
            layoutParams.width = width
            contentView.layoutParams = layoutParams

            cancelDialog.setCancelable(true)
            cancelDialog.show()
        } catch (ex: Exception) {
            ErrorLogger.log(logTag, "showCancelConnectionDialog", ex, "")
        }
    }

    /**
     * Shows the disconnect confirmation; the secondary and primary buttons carry
     * MainButtonClickListener codes 10 and 11.
     */
    fun showDisconnectDialog() {
        try {
            val dialog = Dialog(this@MainActivity)
            disconnectDialog = dialog
            dialog.window?.setDimAmount(0.4f)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            rDisconnectDialogBinding = DialogBinding.inflateDisconnect(dialog.layoutInflater)

            (rDisconnectDialogBinding.statusView as ProgressBar).visibility = View.GONE
            (rDisconnectDialogBinding.primaryView as ButtonRegular).setTextColor(Color.WHITE)
            (rDisconnectDialogBinding.primaryView as ButtonRegular).setBackgroundResource(R.drawable.button_ok_background)
            (rDisconnectDialogBinding.primaryView as ButtonRegular).isEnabled = true
            (rDisconnectDialogBinding.primaryView as ButtonRegular).isClickable = true
            (rDisconnectDialogBinding.statusView as ProgressBar).visibility = View.GONE
            (rDisconnectDialogBinding.secondaryView as ButtonRegular).setOnClickListener(MainButtonClickListener(this, 10))
            (rDisconnectDialogBinding.primaryView as ButtonRegular).setOnClickListener(MainButtonClickListener(this, 11))

            val width = (resources.displayMetrics.widthPixels * 0.9).toInt()
            dialog.setContentView(rDisconnectDialogBinding.root as LinearLayoutCompat)
            val layoutParams = (rDisconnectDialogBinding.contentView as LinearLayoutCompat).layoutParams
            layoutParams.width = width
            (rDisconnectDialogBinding.contentView as LinearLayoutCompat).layoutParams = layoutParams

            // Not cancelable, so the dialog closes only through its buttons.
            dialog.setCancelable(false)
            dialog.show()
        } catch (ex: Exception) {
            ErrorLogger.log(logTag, "showDisconnectDialog", ex, "")
        }
    }

    /**
     * Used for forced updates after connecting. It stores the offered version, then shows text
     * chosen by App.language.
     */
    fun showUpdateDialog() {
        try {
            val newVersion = AppContainer.getAppVersion()
            // SHOWED_APP_VERSION_UPDATE is written before the dialog is built, even if building it
            // fails.
            AppPreferences.Key.SHOWED_APP_VERSION_UPDATE.setFloat(newVersion)

            val updateDialog = Dialog(this@MainActivity)
            updateDialog.window?.setDimAmount(0.4f)
            updateDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            val updateBinding = DialogBinding.inflateUpdate(updateDialog.layoutInflater)
            val updateOuterBody = updateBinding.contentView as LinearLayoutCompat

            val isPersian = App.language == "fa"
            val updateText = updateBinding.statusView as TextViewRegular

            if (isPersian) {
                updateText.text = AppPreferences.Key.UPDATE_TEXT.getString()
            } else {
                updateText.text = AppPreferences.Key.ENGLISH_UPDATE_TEXT.getString()
            }

            val isForceUpdate = AppContainer.getForceUpdate() == true

            val btnUpdateMarket = updateBinding.secondaryView as ButtonRegular
            val btnUpdateCancel = updateBinding.iconView as ButtonRegular

            // A forced update hides the cancel and market buttons, so only the primary button
            // remains.
            if (isForceUpdate) {
                updateDialog.setCancelable(false)
                updateDialog.setCanceledOnTouchOutside(false)
                btnUpdateCancel.visibility = View.GONE
                btnUpdateMarket.visibility = View.GONE
                updateDialog.setCancelable(false)
            } else {
                updateDialog.setCancelable(true)
                updateDialog.setCanceledOnTouchOutside(false)
                updateDialog.setCancelable(true)
            }

            // Codes here are 6, 2 and 7; showAppUpdateDialog uses 3, 0 and 4 for the same buttons.
            btnUpdateCancel.setOnClickListener(DialogDismissClickListener(updateDialog, 6))
            (updateBinding.primaryView as ButtonRegular).setOnClickListener(
                DialogClickListener(updateDialog, this@MainActivity, 2)
            )
            btnUpdateMarket.setOnClickListener(DialogDismissClickListener(updateDialog, 7))

            val dialogWidth = (resources.displayMetrics.widthPixels * 0.9).toInt()
            updateDialog.setContentView(updateBinding.root as LinearLayoutCompat)
            val layoutParams = updateOuterBody.layoutParams
            layoutParams.width = dialogWidth
            updateOuterBody.layoutParams = layoutParams

            updateDialog.show()
        } catch (ex: Exception) {
            ErrorLogger.log(logTag, "showUpdateDialog", ex, "")
        }
    }

    /**
     * Shows the rate-us dialog with the capitalised app name; the cancel behaviour depends on
     * isRateUsRejected.
     */
    fun showRateUsDialog() {
        try {
            val rateUsDialog = Dialog(this@MainActivity)
            rateUsDialog.window?.setDimAmount(0.4f)
            rateUsDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            val rateUsBinding = DisconnectDialogBinding.inflateRateUs(rateUsDialog.layoutInflater)

            val cBtnRateUs = rateUsBinding.actionView as ConstraintLayout
            val tvRateUs = rateUsBinding.messageView as TextViewBold
            val tvCancel = rateUsBinding.secondaryView as ButtonRegular

            rateUsDialog.setCancelable(true)
            rateUsDialog.setCanceledOnTouchOutside(true)
            // Needs connectingAnimation already loaded; onCreate loads it before anything that can
            // reach this dialog.
            tvCancel.startAnimation(connectingAnimation)
            // The literal is split before its "vpn" part, and both halves are uppercased and
            // joined with a space.
            val vpnIndex = "rob2vpn".indexOf("vpn")
            val firstHalf = "rob2vpn".substring(0, vpnIndex)
            val secondHalf = "rob2vpn".substring(vpnIndex)
            val capitalName = firstHalf.uppercase(Locale.ROOT) + " " + secondHalf.uppercase(Locale.ROOT)
            tvRateUs.text = getString(R.string.rate_us_text, capitalName)

            (rateUsBinding.primaryView as ButtonRegular).setOnClickListener(
                RateUsClickListener(rateUsDialog, rateUsBinding, this@MainActivity, capitalName)
            )

            if (isRateUsRejected) {
                tvRateUs.text = getString(R.string.rate_us_text_again)
                tvCancel.setOnClickListener(ActionDispatcher(this@MainActivity, rateUsBinding, rateUsDialog))
            } else {
                tvCancel.setOnClickListener(DialogClickListener(this@MainActivity, rateUsDialog))
            }

            // The 90% width is applied to the rate button's container.
            val width = (resources.displayMetrics.widthPixels * 0.9).toInt()
            rateUsDialog.setContentView(rateUsBinding.root as ConstraintLayout)
            val layoutParams = cBtnRateUs.layoutParams
            layoutParams.width = width
            cBtnRateUs.layoutParams = layoutParams
            rateUsDialog.show()
        } catch (e: Exception) {
            ErrorLogger.log(logTag, "showRateUsDialog", e, "")
        }
    }

    /**
     * Every branch hides the reward icon. updateTime is what makes it visible again.
     */
    fun updateAdButtonVisibility() {
        if ("20.0".toFloat() < AppContainer.getAppVersion() &&
            AppContainer.getForceUpdate() == true
        ) {
            mainBinding!!.icReward.visibility = View.INVISIBLE
            return
        }

        if (isRewardAdEnabled()) {
            mainBinding!!.icReward.visibility = View.INVISIBLE
        } else {
            mainBinding!!.icReward.visibility = View.INVISIBLE
        }
    }

    /**
     * Same dialog as showUpdateDialog, but the text is chosen by IS_IRANIAN_USER instead of
     * App.language, and the listener codes are 3, 0 and 4.
     */
    fun showAppUpdateDialog() {
        try {
            val newVersion = AppContainer.getAppVersion()
            AppPreferences.Key.SHOWED_APP_VERSION_UPDATE.setFloat(newVersion)

            val updateDialog = Dialog(this@MainActivity)
            updateDialog.window?.setDimAmount(0.4f)
            updateDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            val updateBinding = DialogBinding.inflateUpdate(updateDialog.layoutInflater)
            val updateOuterBody = updateBinding.contentView as LinearLayoutCompat

            val isIranianUser = AppPreferences.Key.IS_IRANIAN_USER.getBoolean()
            val updateText = updateBinding.statusView as TextViewRegular

            if (isIranianUser) {
                updateText.text = AppPreferences.Key.UPDATE_TEXT.getString()
            } else {
                updateText.text = AppPreferences.Key.ENGLISH_UPDATE_TEXT.getString()
            }

            val isForceUpdate = AppContainer.getForceUpdate() == true

            val btnUpdateMarket = updateBinding.secondaryView as ButtonRegular
            val btnUpdateCancel = updateBinding.iconView as ButtonRegular

            if (isForceUpdate) {
                updateDialog.setCancelable(false)
                updateDialog.setCanceledOnTouchOutside(false)
                btnUpdateCancel.visibility = View.GONE
                btnUpdateMarket.visibility = View.GONE
                updateDialog.setCancelable(false)
            } else {
                updateDialog.setCancelable(true)
                updateDialog.setCanceledOnTouchOutside(false)
                updateDialog.setCancelable(true)
            }

            btnUpdateCancel.setOnClickListener(DialogDismissClickListener(updateDialog, 3))
            (updateBinding.primaryView as ButtonRegular).setOnClickListener(
                DialogClickListener(updateDialog, this@MainActivity, 0)
            )
            btnUpdateMarket.setOnClickListener(DialogDismissClickListener(updateDialog, 4))

            val dialogWidth = (resources.displayMetrics.widthPixels * 0.9).toInt()
            updateDialog.setContentView(updateBinding.root as LinearLayoutCompat)
            val layoutParams = updateOuterBody.layoutParams
            layoutParams.width = dialogWidth
            updateOuterBody.layoutParams = layoutParams

            updateDialog.show()
        } catch (ex: Exception) {
            ErrorLogger.log(logTag, "showUpdateDialog", ex, "")
        }
    }

    /**
     * Continues the connect-interstitial path once a network transport is present, either by
     * loading the ad or by completing the connection directly.
     */
    fun connectIfNetworkAvailable() {
        try {
            val isShowing: Boolean? = intConLoadingDialog?.isShowing
            // With no dialog, the !! throws and the catch ends the call, so this runs only while
            // the loading dialog is showing.
            if (!isShowing!!) {
                return
            }
            val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            var connected = false
            val activeNetwork = connMgr.activeNetwork
            if (activeNetwork != null) {
                try {
                    val caps = connMgr.getNetworkCapabilities(activeNetwork)!!
                    connected = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                } catch (e: Exception) {
                }
            }

            // Without a network, or with CONNECTION_STATUS true, nothing happens, and the dialog
            // waits for the delay step or a receiver.
            if (connected && !AppPreferences.Key.CONNECTION_STATUS.getBoolean()) {
                if (AppPreferences.Key.INT_CON_ACTIVE.getBoolean() &&
                    AppPreferences.Key.INTERSTITIAL_CONNECT_AD_UNIT.getString() != null
                ) {
                    // The load result continues through InterstitialLoadCallback code 0; without
                    // an interstitial, completeConnection uses the last ping.
                    loadInterstitialConnectByVpn()
                } else {
                    completeConnection()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Skips the animation, with a log line, if onCreate has not loaded it yet.
     */
    fun startConnectingAnimation() {
        if (::connectingAnimation.isInitialized) {
            mainBinding!!.btnConnecting.startAnimation(connectingAnimation)
        } else {
            Log.d("Gem", "Not init animition")
        }
    }

    /**
     * The service receives the stored CONNECTION_TIMER, so the count resumes from that value
     * rather than zero.
     */
    fun startTimer() {
        try {
            if (::timerServiceIntent.isInitialized) {
                timerServiceIntent.putExtra(
                    "com.robvpn.robvpn2024.timeExtra",
                    AppPreferences.Key.CONNECTION_TIMER.getInt()
                )
                startService(timerServiceIntent)
            }
        } catch (ex: Exception) {
            ErrorLogger.log(logTag, "startTimer", ex, "")
        }
    }

    /**
     * Clears the view animation, then cancels and resets the shared animation object.
     */
    fun stopConnectingAnimation() {
        mainBinding!!.btnConnecting.clearAnimation()
        connectingAnimation.cancel()
        connectingAnimation.reset()
    }

    /**
     * Moves the task to the back instead of finishing, so the activity and its receivers stay
     * alive.
     */
    override fun onBackPressed() {
        moveTaskToBack(true)
    }

    /**
     * Builds the window and views, registers receivers and subscriptions, restores a connected
     * state and saved location, then counts the launch and checks for updates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val tag = logTag
        // Called before super and setContentView, so the layout draws behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        super.onCreate(savedInstanceState)
        Log.d("ALAUNCHES", AppPreferences.Key.APP_LAUNCH_COUNT.getInt().toString())
        val sdkInt = Build.VERSION.SDK_INT
        try {
            AppPreferences.Key.IS_UI_ON_CONNECTED_STATE.setBoolean(false)
            timerServiceIntent = Intent(applicationContext, ConnectionTimerService::class.java)
            mainBinding = MainBinding.inflate(layoutInflater)
            // From API 30 the bars are hidden through the insets controller. Older versions use
            // the legacy no-title and fullscreen flags, and requestWindowFeature must run before
            // setContentView.
            if (sdkInt >= Build.VERSION_CODES.R) {
                val insetsController = window.decorView.windowInsetsController
                insetsController?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            } else if (sdkInt < Build.VERSION_CODES.R) {
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT

            setContentView(mainBinding!!.root)
            ViewCompat.setOnApplyWindowInsetsListener(mainBinding!!.drawerLayout, ActionDispatcher(3))
            // A new instance starts with no pending request and no auto dialog marked as showing.
            AppContainer.setConnectionRequested(false)
            AppContainer.setAutoDialogShowing(false)
        } catch (e: Exception) {
            // A failure here returns before any receiver is registered.
            ErrorLogger.log(tag, "onCreate", e, "all")
            return
        }

        // mMsgReceiver is registered apart from registerReceivers; onDestroy unregisters it with
        // the others.
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            try {
                registerReceiver(
                    mMsgReceiver,
                    IntentFilter("com.robvpn.robvpn2024.action.activity"),
                    Context.RECEIVER_NOT_EXPORTED
                )
            } catch (e: Exception) {
                Log.d("TIRAMISU", "1 -> $e")
            }
        } else {
            try {
                ContextCompat.registerReceiver(
                    this,
                    mMsgReceiver,
                    IntentFilter("com.robvpn.robvpn2024.action.activity"),
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )
            } catch (e: Exception) {
                ErrorLogger.log(tag, "onCreate", e, "all")
                return
            }
        }

        try {
            try {
                requestedOrientation = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            } catch (e: Exception) {
                ErrorLogger.log(tag, "OnCreate", e, "")
            }

            // Both branches ask for the notification permission.
            if (AppPreferences.Key.LANGUAGE_SELECTED.getBoolean() && AppPreferences.Key.IS_IRANIAN_USER.getBoolean()) {
                askNotificationPermission()
            } else {
                askNotificationPermission()
            }

            // Loaded before initViews and before changeUiStateToConnected below, which both depend
            // on it.
            connectingAnimation = AnimationUtils.loadAnimation(this, R.anim.connecting_pulse)
            AnimationUtils.loadAnimation(this, R.anim.fade_in)
            initViews()
            val launchCount = AppPreferences.Key.APP_LAUNCH_COUNT
            if (launchCount.getInt() > 1 && !AppPreferences.Key.IS_IRANIAN_USER.getBoolean()) {
                AppPreferences.Key.CONNECTION_STATUS.getBoolean()
            }

            // A rewarded interstitial is preloaded for users without IS_IRANIAN_USER who are not
            // connected.
            if (!AppPreferences.Key.IS_IRANIAN_USER.getBoolean() && !isVpnConnected()) {
                val rewardAdUnit = AppPreferences.Key.REWARD_AD_UNIT.getString()
                if (rewardAdUnit != null && isRewardAdEnabled()) {
                    RewardInterstitialHolder.load(this, rewardAdUnit, AdLoadCallback(0))
                }
            }

            val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connMgr.activeNetwork
            var isNetworkAvailable = false
            if (activeNetwork != null) {
                try {
                    val caps = connMgr.getNetworkCapabilities(activeNetwork)!!
                    isNetworkAvailable = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                } catch (e: Exception) {
                }
            }
            // Firebase starts only when a cellular, Wi-Fi or VPN transport is present; otherwise a
            // toast is shown.
            if (isNetworkAvailable) {
                initFirebase()
            } else {
                Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_LONG).show()
            }

            // subscribeBus and registerReceivers set up everything onDestroy later disposes and
            // unregisters.
            copyAssets()
            subscribeBus()
            registerReceivers()
            observeViewModel()

            // Lets the rest of the app know no service is running after a cold start.
            if (!isV2RayServiceRunning()) {
                AppContainer.setServiceStopped(true)
            }

            // A false CONNECTION_STATUS counts as connected, the same reading isVpnConnected uses,
            // so the connected UI is restored.
            if (!AppPreferences.Key.CONNECTION_STATUS.getBoolean()) {
                changeUiStateToConnected()
                if (!AppPreferences.Key.AUTO_CONNECT.getBoolean()) {
                    // SELECTED_LOCATION holds the location as JSON. A null or invalid value makes
                    // this throw, and the outer catch then skips the rest of onCreate.
                    val location = Gson().fromJson(
                        AppPreferences.Key.SELECTED_LOCATION.getString(),
                        LocationModel::class.java
                    ) as LocationModel
                    savedLocation = location
                    mainBinding!!.tvCountryName.text = location.name

                    val ivCountryFlag = mainBinding!!.ivCountryFlag
                    val flagUrl = location.flagUrl
                    val imageLoader = Coil.imageLoader(ivCountryFlag.context)
                    val request = ImageRequest.Builder(ivCountryFlag.context)
                    request.data(flagUrl)
                    request.target(ivCountryFlag)
                    request.decoderFactory(SvgDecoderFactory(1))
                    imageLoader.enqueue(request.build())

                    mainBinding!!.tvServerName.visibility = View.VISIBLE
                    // SELECTED_LOCATION_SERVER_INDEX must point inside the restored servers list.
                    mainBinding!!.tvServerName.text = location.servers[
                        AppPreferences.Key.SELECTED_LOCATION_SERVER_INDEX.getInt()
                    ].name
                }
            } else {
                // When not connected, the base limit and a zero timer are stored for the next
                // connection.
                AppPreferences.Key.USER_CONNECTION_LIMIT_INCREASED.setInt(
                    AppPreferences.Key.USER_CONNECTION_LIMIT.getInt()
                )
                AppPreferences.Key.CONNECTION_TIMER.setInt(0)
            }

            mainBinding!!.icReward.setOnClickListener(MainButtonClickListener(this, 0))
            mainBinding!!.icReward.visibility = View.INVISIBLE
            // With SMART_ACTIVE on, message 9990 is sent. Otherwise isSmartActive becomes true, so
            // onPause sends no stop.
            if (AppPreferences.Key.SMART_ACTIVE.getBoolean()) {
                InterstitialHolder.sendMsg(this@MainActivity, 9990)
            } else {
                isSmartActive = true
            }
            // The launch count is raised only after the checks above have read the old value.
            AppPreferences.Key.APP_LAUNCH_COUNT.setInt(launchCount.getInt() + 1)
            checkAppUpdate()
        } catch (e: Exception) {
            ErrorLogger.log(tag, "onCreate", e, "all")
        }
    }

    /**
     * Disposes the bus subscriptions, drops view and ad references, dismisses dialogs, unregisters
     * the nine receivers and stops an active session.
     */
    override fun onDestroy() {
        if (!passServerDataDisposable.isDisposed) {
            passServerDataDisposable.dispose()
        }
        if (!passCustomServerDataDisposable.isDisposed) {
            passCustomServerDataDisposable.dispose()
        }
        if (!stopProxyServiceDisposable.isDisposed) {
            stopProxyServiceDisposable.dispose()
        }
        if (!startSMDActionDisposable.isDisposed) {
            startSMDActionDisposable.dispose()
        }
        if (!holderDDisposable.isDisposed) {
            holderDDisposable.dispose()
        }

        // After this, receivers that use mainBinding!! throw and fall into their catch blocks.
        mainBinding = null
        rewardedInterstitialAd = null
        interstitialDisconnectAd = null

        dismissDialog(loadingDialog)
        loadingDialog = null

        dismissDialog(intConLoadingDialog)
        intConLoadingDialog = null

        autoConnectDialog?.dismiss()
        smartDialog?.dismiss()

        // These nine calls match the eight registrations in registerReceivers plus mMsgReceiver
        // from onCreate; unregistering a receiver that was never registered throws.
        unregisterReceiver(updateTime)
        unregisterReceiver(updateSpeedPublish)
        unregisterReceiver(stopV2rayServiceAndDisconnect)
        unregisterReceiver(connectivityReceiver)
        unregisterReceiver(startV2rayServiceAndShowNotificationIntentFilter)
        unregisterReceiver(changeUiStateToConnectedBroadCastIntentFilter)
        unregisterReceiver(connectV2rayBroadCastIntentFilter)
        unregisterReceiver(checkConnectActivitySeenIntentFilter)
        unregisterReceiver(mMsgReceiver)

        // A live session is cleared and the connection stopped before the activity goes away.
        if (InterstitialHolder.activeSession != null) {
            InterstitialHolder.activeSession = null
            disconnectV2ray()
        }
        super.onDestroy()
    }

    /**
     * Pauses the animation, sends a single stop for the SMART_ACTIVE mode, and marks the activity
     * as in the background.
     */
    override fun onPause() {
        super.onPause()
        mainBinding!!.lottieAnimation.pauseAnimation()
        if (!isSmartActive) {
            if (AppPreferences.Key.SMART_ACTIVE.getBoolean()) {
                sendBroadcast(Intent("rob2vpnStopV2rayServiceAndDisconnectIntentFilter"))
                AppContainer.setSmartState(false)
                isSmartActive = true
            }
        }
        isInBackground = true
    }

    override fun onResume() {
        super.onResume()
        mainBinding!!.lottieAnimation.playAnimation()
        Log.d("LCM", "MainActivity -> onResume")

        // The UI is resynced with a core that is still running, keeping the connecting state if
        // one was in progress and leaving a connected UI as it is.
        if (V2RayServiceManager.v2rayPoint.isRunning) {
            if (isOnConnectingState) {
                changeUiStateToConnecting()
            } else if (!isUiOnConnectedState) {
                changeUiStateToConnected()
            }
        }

        try {
            // Refreshes the view model state, takes connectivity callbacks, hides the progress
            // overlay and clears the background flag.
            mainViewModel.refreshState()
            ConnectivityReceiver.listener = this
            mainBinding!!.progressOverlay.visibility = View.GONE
            isInBackground = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Cancels pending loading and delay work, stops a connection whose loading dialog was still
     * up, and may finish the activity.
     */
    override fun onStop() {
        super.onStop()
        dismissDialog(loadingDialog)
        loadingDialog = null
        connectDelayRunnable?.let {
            delayHandler.removeCallbacks(it)
        }
        connectDelayRunnable = null

        // Leaving while the connect-interstitial dialog is still up disconnects that pending
        // connection.
        val dialog = intConLoadingDialog
        if (dialog != null && dialog.isShowing) {
            disconnectV2ray()
        }
        dismissDialog(intConLoadingDialog)
        intConLoadingDialog = null

        val smartActive = AppPreferences.Key.INT_SMART_CON_ACTIVE.getBoolean()
        Log.d(
            "RIS",
            "onStop -> \n isOnConnectingState = $isOnConnectingState \n btnVpnClicked = $btnVpnClicked" +
                    " \n handleDismissedSMD = $handleDismissedSMD \n smartActive = $smartActive"
        )
        // The activity finishes only when it is neither connected nor plainly connecting (unless
        // the interstitial dialog had been shown), nothing was clicked to connect, IS_IRANIAN_USER
        // and INT_SMART_CON_ACTIVE are set, handleDismissedSMD is false and no session is active.
        if (!isUiOnConnectedState && (!isOnConnectingState || intConLoadingShown) &&
            !btnVpnClicked &&
            AppPreferences.Key.IS_IRANIAN_USER.getBoolean() &&
            !handleDismissedSMD &&
            InterstitialHolder.activeSession == null && smartActive
        ) {
            handleDismissedSMD = false
            finish()
        }
    }

    /**
     * Doubles the session limit, for example 1800 to 3600, which also keeps updateTime from
     * showing the icon again. It then hides the icon, sends message 1003, shows a toast and logs
     * the reward.
     */
    override fun onUserEarnedReward(rewardItem: RewardItem) {
        try {
            AppPreferences.Key.USER_CONNECTION_LIMIT_INCREASED.setInt(
                AppPreferences.Key.USER_CONNECTION_LIMIT.getInt() * 2
            )
            mainBinding!!.icReward.visibility = View.INVISIBLE
            InterstitialHolder.sendMsg(this@MainActivity, 1003)

            Toast.makeText(this@MainActivity, R.string.reward_earned, Toast.LENGTH_LONG).show()

            AnalyticsHelper.logAdShown(this@MainActivity, "reward")
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Only for IS_IRANIAN_USER, with focus, and while the UI is not connected; every other
        // case clears the flags to 0.
        if (AppPreferences.Key.IS_IRANIAN_USER.getBoolean() && hasFocus &&
            !AppPreferences.Key.IS_UI_ON_CONNECTED_STATE.getBoolean()
        ) {
            // immersive sticky fullscreen system UI flags
            window.decorView.systemUiVisibility = 5380
        } else {
            window.decorView.systemUiVisibility = 0
        }
    }

    /**
     * Subscribes to five event types, each with a BusEventConsumer and MainActivityCallbacks
     * sharing one code from 0 to 4, and keeps every Disposable for onDestroy. One try covers all
     * five, so a failure leaves the later ones unassigned.
     */
    fun subscribeBus() {
        try {
            val customServerStream = EventRelay.listen(CustomServerHolder::class.java)
            val customServerObserver = customServerStream.subscribe(BusEventConsumer(0, MainActivityCallbacks(this, 0)))
            passCustomServerDataDisposable = customServerObserver

            val serverDataStream = EventRelay.listen(PassServerData::class.java)
            val serverDataObserver = serverDataStream.subscribe(BusEventConsumer(1, MainActivityCallbacks(this, 1)))
            passServerDataDisposable = serverDataObserver

            val stopProxyStream = EventRelay.listen(StopProxyService::class.java)
            val stopProxyObserver = stopProxyStream.subscribe(BusEventConsumer(2, MainActivityCallbacks(this, 2)))
            stopProxyServiceDisposable = stopProxyObserver

            val holderDStream = EventRelay.listen(CustomServerHolderD::class.java)
            holderDDisposable = holderDStream.subscribe(BusEventConsumer(3, MainActivityCallbacks(this, 3)))

            val smdActionStream = EventRelay.listen(StartSMDAction::class.java)
            val smdActionObserver = smdActionStream.subscribe(BusEventConsumer(4, MainActivityCallbacks(this, 4)))
            startSMDActionDisposable = smdActionObserver
        } catch (ex: Exception) {
            ErrorLogger.log(logTag, "subscribeBus", ex, "")
        }
    }

    /**
     * Asks only on Android 13 and above, only when the permission is not granted, and only when no
     * rationale should be shown first.
     */
    fun askNotificationPermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED &&
                !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
            ) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        } catch (e: Exception) {
            ErrorLogger.log(logTag, "askNotificationPermission", e, "")
        }
    }
}
