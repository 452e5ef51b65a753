/*
 * Handles clicks for the main screen's buttons and dialogs through one listener type whose integer
 * action, fixed at construction, selects the behaviour in onClick. The connect-button paths (codes
 * 2 and 3) read the running flag from the activity's view model, the preloaded interstitial in
 * InterstitialHolder and several AppPreferences switches. From these they either show that ad,
 * start auto-connect server fetching, open ServerActivity, move the UI to connecting, disconnect
 * at once or open the disconnect dialog. Other codes share the app, open the FAQ or policy page,
 * build the support dialog, run the reward-ad dialog or cancel a running server test. The listener
 * keeps no state of its own, and codes 5, 10 and 11 close dialogs that must already be stored on
 * the activity before they run.
 */
package homescreen

import app.ads.DialogClickListener
import app.ads.DialogDismissClickListener
import com.oblavel.bitbak2024.app.interstitial.InterstitialHolder
import com.oblavel.bitbak2024.app.logging.ErrorLogger
import com.oblavel.bitbak2024.databinding.IntDisLoadingDialogBinding
import com.oblavel.bitbak2024.databinding.ServerLayoutBinding
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.core.graphics.drawable.toDrawable
import androidx.lifecycle.Lifecycle
import com.oblavel.bitbak2024.R
import com.oblavel.bitbak2024.app.ui.DisConnectingActivity
import com.oblavel.bitbak2024.app.ui.faq.FAQActivity
import com.oblavel.bitbak2024.app.ui.home.MainActivity
import com.oblavel.bitbak2024.app.ui.servers.ServerActivity
import com.oblavel.bitbak2024.app.v2ray.service.V2RayTestService
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences
import com.bumptech.glide.Glide
import servers.ServerListManager
import container.AppContainer
import kotlin.jvm.internal.Ref
import com.oblavel.bitbak2024.databinding.MainLayoutBinding
import java.io.Serializable

/**
 * Each button gets its own instance with its own action code. Codes 0 to 11 are matched
 * explicitly, and any other value reaches the else branch, which cancels a server test. Everything
 * read or written lives on the passed MainActivity or on the shared objects InterstitialHolder,
 * AppContainer and AppPreferences, so two instances with different codes act on the same state.
 */
class MainButtonClickListener(val activity: MainActivity, val action: Int) : View.OnClickListener {

    /**
     * The view is passed on only by codes 3 and 11. Every branch runs on the thread that delivers
     * the click, which for a View click is the main thread.
     */
    override fun onClick(v: View) {
        when (action) {
            // Code 0 does nothing at all unless MainActivity.isRewardAdEnabled() is true. When it
            // is true, the ad work starts first and the dialog is built and shown afterwards, in
            // the same click.
            0 -> {
                /** showUpdateDialog **/
                try {
                    if (MainActivity.isRewardAdEnabled()) {
                        // With IS_IRANIAN_USER set, the rewarded interstitial load starts at once.
                        // Otherwise, MainActivityRunnable with code 4 is posted to the main looper
                        // to run 5000 ms later. In both cases the dialog below is shown right
                        // away.
                        if (AppPreferences.Key.IS_IRANIAN_USER.getBoolean())
                            activity.loadRewardedInterstitialDisconnect()
                        else {
                            //FOREIGN
                            Handler(Looper.getMainLooper()).postDelayed(
                                MainActivityRunnable(
                                    activity, 4
                                ), 5000
                            )
                        }
                        // The dialog is stored in activity.smartDialog before anything else,
                        // because the code-5 listener set on textView looks it up there to cancel
                        // it. Clicking code 0 again replaces the stored dialog, and code 5 then
                        // acts on the newest one.
                        val iDialog = Dialog(activity)
                        activity.smartDialog = iDialog
                        val backdrop: Window? = iDialog.window
                        backdrop?.setDimAmount(0.4f)
                        backdrop?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        // The inflated binding is kept in activity.bindingHolder, and the
                        // following lines reach the container, text view and images through that
                        // field, so it must be assigned before them.
                        activity.bindingHolder = MainLayoutBinding.inflate(
                            iDialog.layoutInflater
                        )
                        // The dialog cannot be closed by back or by an outside touch, so the text
                        // view's code-5 listener is the only path in this file that closes it.
                        activity.smartDialog!!.setCancelable(false)
                        activity.smartDialog!!.setCanceledOnTouchOutside(false)
                        iDialog.setCancelable(false)
                        iDialog.setContentView(activity.bindingHolder!!.root)
                        val layoutParams: ViewGroup.LayoutParams = activity.bindingHolder!!.container.layoutParams
                        activity.bindingHolder!!.container.layoutParams = layoutParams
                        // This is a nested listener of this same class with code 5, whose branch
                        // cancels activity.smartDialog, which is the dialog built here.
                        activity.bindingHolder!!.textView.setOnClickListener(
                            MainButtonClickListener(
                                activity, 5
                            )
                        )
                        // Glide is started with the application context, so these GIF loads follow
                        // the application lifecycle rather than the activity's.
                        activity.bindingHolder?.let { binding ->
                            Glide.with(activity.applicationContext).asGif().load(R.drawable.loading_gif)
                                .into(binding.image1)
                            Glide.with(activity.applicationContext).asGif().load(R.drawable.reward_gif)
                                .into(binding.image2)
                        }
                        // The dialog is shown only after its content, listeners and images are
                        // set.
                        iDialog.show()
                    }
                } catch (e: Exception) {
                    // Any exception while building the dialog is logged under "showUpdateDialog"
                    // and swallowed. In that case no dialog appears, although an ad load or a
                    // delayed runnable may already have been started above.
                    ErrorLogger.logError(activity.TAG, "showUpdateDialog", e, "")
                }
            }
            // Code 1 opens the server list. With SMART_ACTIVE set and an interstitial already
            // held, the ad is shown instead of navigating, and isSmartActive is marked first.
            // Without a held ad, or with SMART_ACTIVE off, ServerActivity is started and
            // btnVpnClicked is set.
            1 -> {
                if (AppPreferences.Key.SMART_ACTIVE.getBoolean()){
                    activity.isSmartActive = true
                    val ad = InterstitialHolder.interstitialAd
                    if (ad != null){
                        // The pending flag in AppContainer is cleared just before the ad is shown.
                        // Every ad-showing path in this file uses that same order.
                        AppContainer.setPendingFlag(false)
                        ad.show(activity)
                    } else {
                        activity.startActivity(Intent(activity, ServerActivity::class.java))
                        activity.btnVpnClicked = true
                    }
                }else{
                    activity.startActivity(Intent(activity, ServerActivity::class.java))
                    activity.btnVpnClicked = true
                }
            }
            // Code 2 runs the connect-button decision as an if/else chain. Compared with
            // onConnectClick, it has no branch for isOnConnectingState. It also tests the
            // auto-connect-while-running case before the connected-UI case.
            2 -> {
                /** initViews **/
                if (InterstitialHolder.interstitialAd == null && activity.mainViewModel.isRunning.value == false) {
                    if (!AppPreferences.Key.AUTO_CONNECT.getBoolean()){
                        activity.btnVpnClicked = true
                    }
                }
                // Running while the UI is neither connected nor connecting, with no held ad, leads
                // to an immediate disconnect without any dialog.
                if (activity.mainViewModel.isRunning.value == true && !activity.isUiOnConnectedState && !activity.isOnConnectingState && InterstitialHolder.interstitialAd == null) {
                    AppContainer.setPendingFlag(false)
                    InterstitialHolder.interstitialAd = null
                    activity.disconnectV2ray()
                }else{
                    try {
                        // A held ad is shown only when the VPN is running, or when FOREIGN_SMART
                        // is on and IS_IRANIAN_USER is off, because && binds tighter than ||. For
                        // example, stopped with FOREIGN_SMART off: isSmartActive becomes true, the
                        // if fails, and since every other branch sits under the else, the click
                        // ends with nothing shown.
                        val smartAd = InterstitialHolder.interstitialAd
                        if (smartAd != null) {
                            activity.isSmartActive = true
                            if (activity.mainViewModel.isRunning.value == true || AppPreferences.Key.FOREIGN_SMART.getBoolean() && !AppPreferences.Key.IS_IRANIAN_USER.getBoolean()){
                                AppContainer.setPendingFlag(false)
                                smartAd.show(activity)
                                return
                            }
                         } else {
                            // With no held ad, running and IS_UI_ON_CONNECTED_STATE off,
                            // loadAndShow is called with code 4 and the holder is then set to
                            // null. The return keeps the later branches from also acting on the
                            // same click.
                            if (activity.mainViewModel.isRunning.value == true && !AppPreferences.Key.IS_UI_ON_CONNECTED_STATE.getBoolean()) {
                                activity.isSmartActive = true
                                if (InterstitialHolder.interstitialAd != null) {
                                    AppContainer.setPendingFlag(false)
                                    InterstitialHolder.interstitialAd?.show(activity)
                                } else {
                                    InterstitialHolder.loadAndShow(activity, 4)
                                    InterstitialHolder.interstitialAd = null
                                }
                                return
                            }
                            if (AppPreferences.Key.AUTO_CONNECT.getBoolean() && activity.mainViewModel.isRunning.value == false) {
                                val ad = InterstitialHolder.interstitialAd
                                if (ad != null){
                                    activity.isSmartActive = true
                                    AppContainer.setPendingFlag(false)
                                    ad.show(activity)
                                    return
                                }
                            }
                            // Auto-connect while stopped: the auto-connect dialog is shown only
                            // until AUTO_DIALOG_SHOWED is set, and retryCount is reset to 1.
                            // Servers are then fetched either with a ping test or without one,
                            // depending on AUTO_CONNECT_PING.
                            if (AppPreferences.Key.AUTO_CONNECT.getBoolean() && activity.mainViewModel.isRunning.value == false) {
                                if(!AppPreferences.Key.AUTO_DIALOG_SHOWED.getBoolean())
                                    activity.showAutoConnectDialog()
                                activity.retryCount = 1
                                if (AppPreferences.Key.AUTO_CONNECT_PING.getBoolean())
                                    activity.fetchAutoServers()
                                else
                                    activity.fetchAutoServersWithoutTest()
                            } else if (AppPreferences.Key.SMART_ACTIVE.getBoolean() && activity.mainViewModel.isRunning.value == false) {
                                    // Smart mode while stopped: a held ad is shown if there is
                                    // one. Otherwise the
                                    // "rob2vpnStopV2rayServiceAndDisconnectIntentFilter" broadcast
                                    // is sent before ServerActivity opens.
                                    activity.isSmartActive = true
                                    val ad = InterstitialHolder.interstitialAd
                                    if (ad != null) {
                                        AppContainer.setPendingFlag(false)
                                        ad.show(activity)
                                    } else {
                                        activity.sendBroadcast((Intent("rob2vpnStopV2rayServiceAndDisconnectIntentFilter")))
                                        activity.btnVpnClicked = true
                                        activity.startActivity(Intent(activity, ServerActivity::class.java))
                                    }
                            } else if (activity.mainViewModel.isRunning.value == false && activity.savedLocation == null) {
                                // Stopped with no saved location sends the user to the server list
                                // to pick one.
                                activity.btnVpnClicked = true
                                activity.startActivity(Intent(activity, ServerActivity::class.java))
                            } else if (activity.mainViewModel.isRunning.value == false && activity.savedLocation != null) {
                                // Stopped with a saved location only switches the UI to
                                // connecting. Whatever starts the connection is left to
                                // changeUiStateToConnecting.
                                activity.changeUiStateToConnecting()
                            } else if (AppPreferences.Key.AUTO_CONNECT.getBoolean() && activity.mainViewModel.isRunning.value == true && InterstitialHolder.interstitialAd == null){
                                // When SHOW_ADMOB_ADS and LOAD_ADS_BY_VPN are both on, the
                                // disconnect dialog opens only if a usable network exists. With
                                // either switch off, the dialog opens without that check.
                                if (AppPreferences.Key.SHOW_ADMOB_ADS.getBoolean()) {
                                    if (AppPreferences.Key.LOAD_ADS_BY_VPN.getBoolean()) {
                                        try {
                                            // The click ends silently when there is no active
                                            // network, no capabilities for it, or a capabilities
                                            // query that throws. It also ends when the network has
                                            // none of the cellular, Wi-Fi or VPN transports. For
                                            // example, a network reporting only an Ethernet
                                            // transport matches none of the three, so nothing
                                            // opens.
                                            val cm =
                                                activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                                            val activeNetwork = cm.activeNetwork ?: return
                                            try {
                                                val networkCapabilities =
                                                    cm.getNetworkCapabilities(activeNetwork)
                                                        ?: return
                                                if (!networkCapabilities.hasTransport(
                                                        NetworkCapabilities.TRANSPORT_CELLULAR
                                                    ) &&
                                                    !networkCapabilities.hasTransport(
                                                        NetworkCapabilities.TRANSPORT_WIFI
                                                    ) &&
                                                    !networkCapabilities.hasTransport(
                                                        NetworkCapabilities.TRANSPORT_VPN
                                                    )) {
                                                    return // No active network connection
                                                }
                                            } catch (_: Exception) {
                                                return // No active network connection
                                            }
                                            try {
                                                if (AppPreferences.Key.INT_DIS_ACTIVE.getBoolean() &&
                                                    AppPreferences.Key.INTERSTITIAL_DISCONNECT_AD_UNIT.getString() != null
                                                ) {
                                                    activity.showDisconnectDialog()
                                                } else {
                                                    activity.showDisconnectDialog()
                                                }
                                            } catch (rE: Exception) {
                                                ErrorLogger.logError(
                                                    activity.TAG,
                                                    "initViews", rE,
                                                    "btnVpnConnect.setOnClickListener",
                                                )
                                            }
                                        } catch (e: Exception) {
                                            ErrorLogger.logError(
                                                activity.TAG,
                                                "initViews", e,
                                                "btnVpnConnect.setOnClickListener",
                                            )
                                        }
                                    } else {
                                        if (!AppPreferences.Key.LOAD_ADS_BY_VPN.getBoolean())
                                            activity.showDisconnectDialog()
                                    }
                                } else {
                                    activity.showDisconnectDialog()
                                }
                            } else if (activity.mainViewModel.isRunning.value == true && InterstitialHolder.interstitialAd == null && AppPreferences.Key.IS_UI_ON_CONNECTED_STATE.getBoolean()) {
                                // Running with IS_UI_ON_CONNECTED_STATE set and no held ad leads
                                // to the same network-gated disconnect dialog as the auto-connect
                                // branch above.
                                if (AppPreferences.Key.SHOW_ADMOB_ADS.getBoolean()) {
                                    if (AppPreferences.Key.LOAD_ADS_BY_VPN.getBoolean()) {
                                        try {
                                            val cm =
                                                activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                                            // This uses the same silent early returns as above: no
                                            // active network, no capabilities, a failing query, or
                                            // no cellular, Wi-Fi or VPN transport.
                                            val activeNetwork = cm.activeNetwork ?: return
                                            try {
                                                val networkCapabilities =
                                                    cm.getNetworkCapabilities(activeNetwork)
                                                        ?: return
                                                if (!networkCapabilities.hasTransport(
                                                        NetworkCapabilities.TRANSPORT_CELLULAR
                                                    ) &&
                                                    !networkCapabilities.hasTransport(
                                                        NetworkCapabilities.TRANSPORT_WIFI
                                                    ) &&
                                                    !networkCapabilities.hasTransport(
                                                        NetworkCapabilities.TRANSPORT_VPN
                                                    )) {
                                                    return // No active network connection
                                                }
                                            } catch (_: Exception) {
                                                return // No active network connection
                                            }
                                            try {
                                                if (AppPreferences.Key.INT_DIS_ACTIVE.getBoolean() &&
                                                    AppPreferences.Key.INTERSTITIAL_DISCONNECT_AD_UNIT.getString() != null
                                                ) {
                                                    activity.showDisconnectDialog()
                                                } else {
                                                    activity.showDisconnectDialog()
                                                }
                                            } catch (rE: Exception) {
                                                ErrorLogger.logError(
                                                    activity.TAG,
                                                    "initViews", rE,
                                                    "btnVpnConnect.setOnClickListener",
                                                )
                                            }
                                        } catch (e: Exception) {
                                            ErrorLogger.logError(
                                                activity.TAG,
                                                "initViews", e,
                                                "btnVpnConnect.setOnClickListener",
                                            )
                                        }
                                    } else {
                                        if (!AppPreferences.Key.LOAD_ADS_BY_VPN.getBoolean())
                                            activity.showDisconnectDialog()
                                    }
                                } else {
                                    activity.showDisconnectDialog()
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception from the code-2 chain is logged with the "initViews" and
                        // "btnVpnConnect.setOnClickListener" labels and goes no further.
                        ErrorLogger.logError(
                            activity.TAG,
                            "initViews", e,
                            "btnVpnConnect.setOnClickListener",
                        )
                    }
                }
            }
            3 -> {
                // Code 3 uses the when-based version of the connect decision, in which only the
                // first matching condition runs.
                onConnectClick(v)
            }
            4 -> {
                /** showCancelDialog **/
                activity.showCancelConnectionDialog()
            }
            5 -> {
                /** showDialog click **/
                val iDialog: Dialog = activity.smartDialog!!
                iDialog.cancel()
            }
            6 -> {
                /** showShareDialog **/
                try {
                    // This fallback link is used unless GOOGLE_PLAY_LINK holds a non-empty value.
                    var googlePlayLink = "https://play.google.com/store/apps/details?id=com.example.app"
                    if (!AppPreferences.Key.GOOGLE_PLAY_LINK.getString().isNullOrEmpty()){
                        // The isNullOrEmpty check above is what allows this second read to use !!.
                        googlePlayLink = AppPreferences.Key.GOOGLE_PLAY_LINK.getString()!!
                    }
                    val sendIntent = Intent()
                    sendIntent.action = Intent.ACTION_SEND
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "Let me recommend you this application\n$googlePlayLink")
                    sendIntent.type = "text/plain"
                    // A null chooser title leaves the title to the system default. The system lets
                    // the user pick which app receives the plain-text message.
                    val shareIntent = Intent.createChooser(sendIntent, null)
                    activity.startActivity(shareIntent)
                }catch (e: Exception){
                    // If no app can take the share intent, startActivity throws, and the exception
                    // is logged here rather than crashing the click.
                    ErrorLogger.logError(activity.TAG, "setupMenuRecyclerview", e,"googlePlayLink")
                }
            }
            7 -> {
                /** showAboutDialog **/
                try {
                    // btnVpnClicked is set before leaving for FAQActivity, as on the other paths
                    // that open another screen from here.
                    activity.btnVpnClicked = true
                    activity.startActivity(Intent(activity, FAQActivity::class.java))
                }catch (e: Exception){
                    ErrorLogger.logError(activity.TAG, "setupMenuRecyclerview", e,"aboutLink")
                }
            }
            8 -> {
                /** showPolicyDialog **/
                try {
                    // The built-in policy address is replaced whenever POLICY_LINK holds a
                    // non-empty value.
                    var policyLink = "http://policy.example/privacy.html"
                    if (!AppPreferences.Key.POLICY_LINK.getString().isNullOrEmpty()){
                        policyLink = AppPreferences.Key.POLICY_LINK.getString()!!
                    }
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(policyLink)
                    // If no installed app handles the ACTION_VIEW URI, startActivity throws
                    // ActivityNotFoundException, which the catch below logs.
                    activity.startActivity(intent)
                }catch (e: Exception){
                    ErrorLogger.logError(activity.TAG, "setupMenuRecyclerview", e,"policyLink")
                }
            }
            // Code 9 builds the support dialog step by step. Dialog creation, binding inflation
            // and the remaining setup each have their own catch that logs and returns, so a
            // failure at any step means no dialog is shown.
            9 -> {
                /** showSupportDialog **/
                val mainActivity = activity
                val dialog = try {
                    Dialog(mainActivity)
                }catch (e: Exception) {
                    ErrorLogger.logError(mainActivity.TAG, "showSupportDialog", e,"")
                    return
                }
                val backdrop: Window? = dialog.window
                backdrop?.setDimAmount(0.4f)
                // The transparent window background lets the layout's own shape show, and 0.4 sets
                // how strongly the screen behind is dimmed.
                backdrop?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                val binding = try {
                    ServerLayoutBinding.inflate(dialog.layoutInflater)
                } catch (e: Exception) {
                    ErrorLogger.logError(mainActivity.TAG, "showSupportDialog", e,"")
                    return
                }
                // contentLayout is the view whose width is set below.
                val parentView = binding.contentLayout
                try {
                    // Unlike the reward dialog, this one closes on back or on an outside touch.
                    dialog.setCancelable(true)
                    dialog.setCanceledOnTouchOutside(true)
                    // Both refs are single mutable boxes shared by the option listeners and the
                    // button1 listener. A value one listener writes is therefore what the others
                    // read on later clicks. BooleanRef starts as false.
                    val itemSelectedRef = Ref.BooleanRef()
                    // Shared variable for storing selected button text
                    val selectedButtonTextRef = Ref.ObjectRef<String>().apply {
                        element = "" // Default selected text
                    }
                    // The three options share the same refs and differ only in their index, 0, 1
                    // or 2.
                    binding.consFirstOption.setOnClickListener(
                        SupportDialogItemClickListener(
                        itemSelectedRef, binding, selectedButtonTextRef,
                        mainActivity, 0))
                    binding.consSecondOption.setOnClickListener(
                        SupportDialogItemClickListener(
                        itemSelectedRef, binding, selectedButtonTextRef,
                        mainActivity, 1))
                    binding.consThirdOption.setOnClickListener(
                        SupportDialogItemClickListener(
                        itemSelectedRef, binding, selectedButtonTextRef,
                        mainActivity, 2))
                    // consPlaceholder uses DialogClickListener with code 1 and no text reference,
                    // unlike the three options.
                    binding.consPlaceholder.setOnClickListener(
                        DialogClickListener(1,itemSelectedRef, binding))
                    // button1 gets the same shared refs plus the dialog, so its listener can see
                    // the current selection and reach the dialog. button2 closes the dialog
                    // through DialogDismissClickListener with code 9.
                    binding.button1.setOnClickListener(
                        SupportDialogLinkListener(
                        itemSelectedRef, binding, selectedButtonTextRef,
                        mainActivity, dialog)
                    )
                    binding.button2.setOnClickListener(
                        DialogDismissClickListener(dialog, 9)
                    )
                    // The dialog is 90 percent of the screen width, truncated to whole pixels. For
                    // example, 1080 px gives 972 px. Reassigning layoutParams after setContentView
                    // makes the view request a new layout with that width.
                    val dialogWidth = (mainActivity.resources.displayMetrics.widthPixels * 0.9).toInt()
                    dialog.setContentView(binding.root)
                    val layoutParams = parentView.layoutParams
                    layoutParams.width = dialogWidth
                    parentView.layoutParams = layoutParams
                    // show() is reached only when every setup step above has succeeded.
                    dialog.show()
                }catch (e: Exception){
                    ErrorLogger.logError(mainActivity.TAG, "showSupportDialog", e,"")
                    return
                }
            }
            10 -> {
                /** showDisconnectDialog **/
                val iDialog = activity.disconnectDialog!!
                iDialog.dismiss()
            }
            11 -> {
                /** showDisconnectDialog **/
                showDisconnectDialog(v)
            }
            else -> {
                /** Cancels the server test and returns to the disconnected state **/
                try {
                    // The application context is used for starting the service, so the start does
                    // not hold a reference to the activity.
                    val context: Context = activity.applicationContext
                    // The service start has its own catch, so a failure here only prints a trace
                    // and the cleanup below still runs.
                    try {
                        val intent = Intent()
                        intent.component = ComponentName(context, V2RayTestService::class.java)
                        intent.putExtra("key", 72)
                        intent.putExtra("content", "" as Serializable)
                        // The service is started with key 72 and an empty content string. What
                        // these extras do is decided inside V2RayTestService.
                        context.startService(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // The set holds the guid of each cached server. toSet() drops repeated guids,
                    // and an empty cache gives an empty set.
                    ServerListManager.updateGuids(activity.mainViewModel.serverCaches.map { it.guid }.toSet())
                    // autoConnectDialog must be set here. If it is null, the !! throws and the outer
                    // catch only prints it, so the flag, handler and UI resets below are skipped.
                    activity.autoConnectDialog!!.cancel()
                    // These resets run in this order after the dialog is cancelled.
                    AppContainer.setFlag(false)
                    activity.isFetchingServers = true
                    // Passing null removes every pending callback and message on mainHandler, so
                    // no delayed step queued there can run after the cancel.
                    activity.mainHandler.removeCallbacksAndMessages(null)
                    // The UI returns to disconnected only after every reset above has been done.
                    activity.changeUiStateToDisconnected()
                } catch (e: Exception){
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * This is the when-based connect decision used by code 3. Only the first true condition runs,
     * so order matters. If an ad is held but the first branch's inner test fails, nothing else
     * runs: for example, stopped with FOREIGN_SMART off, isSmartActive becomes true and the click
     * ends. The pre-step and the immediate-disconnect test match code 2.
     */
    private fun onConnectClick(v: View) {
        if (InterstitialHolder.interstitialAd == null && activity.mainViewModel.isRunning.value == false) {
            if (!AppPreferences.Key.AUTO_CONNECT.getBoolean()){
                activity.btnVpnClicked = true
            }
        }
        if (activity.mainViewModel.isRunning.value == true && !activity.isUiOnConnectedState && !activity.isOnConnectingState && InterstitialHolder.interstitialAd == null) {
            AppContainer.setPendingFlag(false)
            InterstitialHolder.interstitialAd = null
            activity.disconnectV2ray()
        }else{
            try {
                // This debug log records the three values the branches test.
                Log.d(
                    "ON_CLICK_VALIDATION",
                    "isRunning = ${activity.mainViewModel.isRunning.value} selectedLocation = ${activity.savedLocation} AdMobUtils.getSmartAd() = ${InterstitialHolder.interstitialAd}"
                )
                when {
                    InterstitialHolder.interstitialAd != null -> {
                        val smartAd = InterstitialHolder.interstitialAd
                        activity.isSmartActive = true
                        if (activity.mainViewModel.isRunning.value == true || AppPreferences.Key.FOREIGN_SMART.getBoolean() && !AppPreferences.Key.IS_IRANIAN_USER.getBoolean()){
                            AppContainer.setPendingFlag(false)
                            smartAd?.show(activity)
                            return
                        }
                    }
                    // While a connection is in progress and no ad is held, the cancel-connection
                    // dialog opens, and the holder is cleared.
                    activity.isOnConnectingState -> {
                        activity.showCancelConnectionDialog()
                        InterstitialHolder.interstitialAd = null
                    }
                    // Running with IS_UI_ON_CONNECTED_STATE off: a held ad is shown. Otherwise
                    // loadAndShow is started with code 4 and the holder is cleared.
                    activity.mainViewModel.isRunning.value == true && !AppPreferences.Key.IS_UI_ON_CONNECTED_STATE.getBoolean() -> {
                        activity.isSmartActive = true
                        if (InterstitialHolder.interstitialAd != null) {
                            AppContainer.setPendingFlag(false)
                            InterstitialHolder.interstitialAd?.show(activity)
                            return
                        }
                        InterstitialHolder.loadAndShow(activity, 4)
                        InterstitialHolder.interstitialAd = null
                    }
                    // Auto-connect while stopped uses the same steps as in code 2: the dialog is
                    // shown once per AUTO_DIALOG_SHOWED, retryCount is set to 1, and servers are
                    // fetched with or without a ping test.
                    AppPreferences.Key.AUTO_CONNECT.getBoolean() && activity.mainViewModel.isRunning.value == false -> {
                        val ad = InterstitialHolder.interstitialAd
                        if (ad != null) {
                            activity.isSmartActive = true
                            AppContainer.setPendingFlag(false)
                            ad.show(activity)
                            return
                        }
                        if (!AppPreferences.Key.AUTO_CONNECT.getBoolean()) return
                        if (activity.mainViewModel.isRunning.value != false) return
                        if (!AppPreferences.Key.AUTO_DIALOG_SHOWED.getBoolean())
                            activity.showAutoConnectDialog()
                        activity.retryCount = 1
                        if (AppPreferences.Key.AUTO_CONNECT_PING.getBoolean())
                            activity.fetchAutoServers()
                        else
                            activity.fetchAutoServersWithoutTest()
                    }
                    // Smart mode while stopped: a held ad is shown. Otherwise the
                    // stop-and-disconnect broadcast goes out before ServerActivity is started.
                    AppPreferences.Key.SMART_ACTIVE.getBoolean() && activity.mainViewModel.isRunning.value == false -> {
                        activity.isSmartActive = true
                        val ad = InterstitialHolder.interstitialAd
                        if (ad != null) {
                            AppContainer.setPendingFlag(false)
                            ad.show(activity)
                            return
                        }
                        val intent = Intent("rob2vpnStopV2rayServiceAndDisconnectIntentFilter")
                        Log.d("WSC", "3")
                        activity.sendBroadcast(intent)
                        activity.btnVpnClicked = true
                        activity.startActivity(Intent(activity, ServerActivity::class.java))
                    }
                    // With no saved location, the user is sent to pick a server.
                    activity.mainViewModel.isRunning.value == false && activity.savedLocation == null -> {
                        activity.btnVpnClicked = true
                        activity.startActivity(Intent(activity, ServerActivity::class.java))
                    }
                    // A saved location moves the UI straight to connecting.
                    activity.mainViewModel.isRunning.value == false && activity.savedLocation != null -> {
                        activity.changeUiStateToConnecting()
                    }
                    // Running with IS_UI_ON_CONNECTED_STATE set and no held ad opens the
                    // disconnect dialog. The network check applies only when SHOW_ADMOB_ADS and
                    // LOAD_ADS_BY_VPN are both on.
                    activity.mainViewModel.isRunning.value == true && InterstitialHolder.interstitialAd == null && AppPreferences.Key.IS_UI_ON_CONNECTED_STATE.getBoolean() -> {
                        if (AppPreferences.Key.SHOW_ADMOB_ADS.getBoolean()) {
                            if (AppPreferences.Key.LOAD_ADS_BY_VPN.getBoolean()) {
                                try {
                                    val cm =
                                        activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                                    // There is no dialog when the active network is missing, has
                                    // no capabilities, fails to report them, or has none of the
                                    // cellular, Wi-Fi or VPN transports.
                                    val activeNetwork = cm.activeNetwork ?: return
                                    try {
                                        val networkCapabilities =
                                            cm.getNetworkCapabilities(activeNetwork)
                                                ?: return
                                        if (!networkCapabilities.hasTransport(
                                                NetworkCapabilities.TRANSPORT_CELLULAR
                                            ) &&
                                            !networkCapabilities.hasTransport(
                                                NetworkCapabilities.TRANSPORT_WIFI
                                            ) &&
                                            !networkCapabilities.hasTransport(
                                                NetworkCapabilities.TRANSPORT_VPN
                                            )) {
                                            return // No active network connection
                                        }
                                    } catch (_: Exception) {
                                        return // No active network connection
                                    }
                                    try {
                                        if (AppPreferences.Key.INT_DIS_ACTIVE.getBoolean() &&
                                            AppPreferences.Key.INTERSTITIAL_DISCONNECT_AD_UNIT.getString() != null
                                        ) {
                                            activity.showDisconnectDialog()
                                        } else {
                                            activity.showDisconnectDialog()
                                        }
                                    } catch (rE: Exception) {
                                        ErrorLogger.logError(
                                            activity.TAG,
                                            "initViews", rE,
                                            "btnVpnConnect.setOnClickListener",
                                        )
                                    }
                                } catch (e: Exception) {
                                    ErrorLogger.logError(
                                        activity.TAG,
                                        "initViews", e,
                                        "btnVpnConnect.setOnClickListener",
                                    )
                                }
                            } else {
                                if (!AppPreferences.Key.LOAD_ADS_BY_VPN.getBoolean())
                                    activity.showDisconnectDialog()
                            }
                        } else {
                            activity.showDisconnectDialog()
                        }
                    }
                    AppPreferences.Key.AUTO_CONNECT.getBoolean() && activity.mainViewModel.isRunning.value == true && InterstitialHolder.interstitialAd == null -> {
                        if (AppPreferences.Key.SHOW_ADMOB_ADS.getBoolean()) {
                            if (AppPreferences.Key.LOAD_ADS_BY_VPN.getBoolean()) {
                                try {
                                    val cm =
                                        activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                                    val activeNetwork = cm.activeNetwork ?: return
                                    try {
                                        val networkCapabilities =
                                            cm.getNetworkCapabilities(activeNetwork)
                                                ?: return
                                        if (!networkCapabilities.hasTransport(
                                                NetworkCapabilities.TRANSPORT_CELLULAR
                                            ) &&
                                            !networkCapabilities.hasTransport(
                                                NetworkCapabilities.TRANSPORT_WIFI
                                            ) &&
                                            !networkCapabilities.hasTransport(
                                                NetworkCapabilities.TRANSPORT_VPN
                                            )) {
                                            return // No active network connection
                                        }
                                    } catch (_: Exception) {
                                        return // No active network connection
                                    }
                                    try {
                                        if (AppPreferences.Key.INT_DIS_ACTIVE.getBoolean() &&
                                            AppPreferences.Key.INTERSTITIAL_DISCONNECT_AD_UNIT.getString() != null
                                        ) {
                                            activity.showDisconnectDialog()
                                        } else {
                                            activity.showDisconnectDialog()
                                        }
                                    } catch (rE: Exception) {
                                        ErrorLogger.logError(
                                            activity.TAG,
                                            "initViews", rE,
                                            "btnVpnConnect.setOnClickListener",
                                        )
                                    }
                                } catch (e: Exception) {
                                    ErrorLogger.logError(
                                        activity.TAG,
                                        "initViews", e,
                                        "btnVpnConnect.setOnClickListener",
                                    )
                                }
                            } else {
                                if (!AppPreferences.Key.LOAD_ADS_BY_VPN.getBoolean())
                                    activity.showDisconnectDialog()
                            }
                        } else {
                            activity.showDisconnectDialog()
                        }
                    }
                    activity.mainViewModel.isRunning.value == true && activity.savedLocation != null && InterstitialHolder.interstitialAd == null -> {
                        if (AppPreferences.Key.SHOW_ADMOB_ADS.getBoolean()) {
                            if (AppPreferences.Key.LOAD_ADS_BY_VPN.getBoolean()) {
                                try {
                                    val cm =
                                        activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                                    val activeNetwork = cm.activeNetwork ?: return
                                    try {
                                        val networkCapabilities =
                                            cm.getNetworkCapabilities(activeNetwork)
                                                ?: return
                                        if (!networkCapabilities.hasTransport(
                                                NetworkCapabilities.TRANSPORT_CELLULAR
                                            ) &&
                                            !networkCapabilities.hasTransport(
                                                NetworkCapabilities.TRANSPORT_WIFI
                                            ) &&
                                            !networkCapabilities.hasTransport(
                                                NetworkCapabilities.TRANSPORT_VPN
                                            )) {
                                            return // No active network connection
                                        }
                                    } catch (_: Exception) {
                                        return // No active network connection
                                    }
                                    try {

                                        if (AppPreferences.Key.INT_DIS_ACTIVE.getBoolean() &&
                                            AppPreferences.Key.INTERSTITIAL_DISCONNECT_AD_UNIT.getString() != null
                                        ) {
                                            activity.showDisconnectDialog()
                                        } else {
                                            activity.showDisconnectDialog()
                                        }
                                    } catch (rE: Exception) {
                                        ErrorLogger.logError(
                                            activity.TAG,
                                            "initViews", rE,
                                            "btnVpnConnect.setOnClickListener",
                                        )
                                    }
                                } catch (e: Exception) {
                                    ErrorLogger.logError(
                                        activity.TAG,
                                        "initViews", e,
                                        "btnVpnConnect.setOnClickListener",
                                    )
                                }
                            } else {
                                if (!AppPreferences.Key.LOAD_ADS_BY_VPN.getBoolean())
                                    activity.showDisconnectDialog()
                            }
                        } else {
                            activity.showDisconnectDialog()
                        }
                    }
                }
            } catch (e: Exception) {
                // Exceptions from any branch are logged with the same labels that code 2 uses.
                ErrorLogger.logError(
                    activity.TAG,
                    "initViews", e,
                    "btnVpnConnect.setOnClickListener",
                )
            }
        }
    }

    /**
     * This handles the confirm action of the disconnect dialog. The dialog is dismissed first, so
     * it closes even when the method returns early. What follows depends on SHOW_ADMOB_ADS,
     * LOAD_ADS_BY_VPN, INT_DIS_ACTIVE and whether INTERSTITIAL_DISCONNECT_AD_UNIT is non-null.
     */
    private fun showDisconnectDialog(v: View) {
        val mainActivity = activity
        val iDialog = mainActivity.disconnectDialog!!
        val activityLifecycle = mainActivity.lifecycle
        iDialog.dismiss()
        // Without braces, the if on LOAD_ADS_BY_VPN takes the whole inner if/else as its body, and
        // the bare else further down belongs to it. With LOAD_ADS_BY_VPN off and a disconnect ad
        // configured, DisConnectingActivity opens. With it on, the loading-dialog path runs. With
        // ads off, the UI goes straight to disconnected.
        if (AppPreferences.Key.SHOW_ADMOB_ADS.getBoolean()) {
            if (!AppPreferences.Key.LOAD_ADS_BY_VPN.getBoolean())
                if (AppPreferences.Key.INT_DIS_ACTIVE.getBoolean() && AppPreferences.Key.INTERSTITIAL_DISCONNECT_AD_UNIT.getString() != null) {
                    mainActivity.startActivity(
                        Intent(mainActivity, DisConnectingActivity::class.java)
                    )
                } else {
                    mainActivity.changeUiStateToDisconnected()
                }
            else
                if (AppPreferences.Key.INT_DIS_ACTIVE.getBoolean() && AppPreferences.Key.INTERSTITIAL_DISCONNECT_AD_UNIT.getString() != null) {
                    try {
                        // When the activity is not resumed, the method returns after the dismiss
                        // above. No loading dialog appears, no ad load starts and the UI state is
                        // left unchanged.
                        if (!activityLifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                            Log.e("Dialog", "Activity is not RESUMED, won't create or show dialog")
                            return
                        }
                        // isLoadingAd is set before the previous loading dialog is dismissed and
                        // replaced, so the activity holds at most one loading dialog.
                        mainActivity.isLoadingAd = true
                        MainActivity.dismissDialog(mainActivity.loadingDialog)
                        mainActivity.loadingDialog = null
                        mainActivity.loadingDialog = Dialog(mainActivity).apply {
                            window?.setDimAmount(0.4f)
                            window?.setBackgroundDrawable(Color.TRANSPARENT.toDrawable())
                            // The binding is stored on the activity so that other code can reach
                            // the loading dialog's views. The content is 90 percent of the screen
                            // width, for example 972 px on a 1080 px screen.
                            mainActivity.rIntDisLoadingDialogBinding = IntDisLoadingDialogBinding.inflate(mainActivity.layoutInflater)
                            val dialogWidth = (mainActivity.resources.displayMetrics.widthPixels * 0.9).toInt()
                            setContentView(mainActivity.rIntDisLoadingDialogBinding.root)
                            val layoutParams: ViewGroup.LayoutParams = mainActivity.rIntDisLoadingDialogBinding.contentLayout.layoutParams
                            layoutParams.width = dialogWidth
                            mainActivity.rIntDisLoadingDialogBinding.contentLayout.layoutParams = layoutParams
                            // The loading dialog cannot be cancelled by the user, so it stays open
                            // until code outside this method closes it.
                            setCancelable(false)
                        }
                        // Resumed is checked again just before show(). If it fails, the dialog
                        // stays stored but unshown, while the ad load and the delayed runnable
                        // below still start.
                        if (activityLifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                            mainActivity.loadingDialog?.show()
                        } else {
                            Log.e("Dialog", "Activity is not in RESUMED state, not showing dialog")
                        }
                        // isPingToastShown is reset before the interstitial starts loading over
                        // the still-connected VPN.
                        mainActivity.isPingToastShown = false
                        mainActivity.loadInterstitialDisconnectByVpn()

                        // The delay is DIS_CONNECT_DELAY seconds plus 500 ms. For example, 3 gives
                        // 3500 ms and 0 gives 500 ms. A negative value posts no runnable at all.
                        if (AppPreferences.Key.DIS_CONNECT_DELAY.getInt() >= 0)
                            Handler(Looper.getMainLooper()).postDelayed(
                                MainActivityRunnable(mainActivity, 9),
                                (AppPreferences.Key.DIS_CONNECT_DELAY.getInt() * 1000 + 500).toLong()
                            )

                    } catch (rE: Exception) {
                        ErrorLogger.logError(mainActivity.TAG, "showDisconnectDialog", rE,"")
                    }
                } else
                    mainActivity.changeUiStateToDisconnected()
        } else {
            // With SHOW_ADMOB_ADS off, no ad step is involved, and the UI moves straight to
            // disconnected.
            mainActivity.changeUiStateToDisconnected()
        }
    }
}
