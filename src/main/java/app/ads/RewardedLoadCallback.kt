/*
 * Receives the rewarded interstitial load result for two screens. Mode 0 casts the activity to the
 * disconnect screen and any other mode to the main screen, so a wrong pairing throws
 * ClassCastException. On the disconnect screen, success stores the ad and failure clears it; both
 * then call finishDisconnect and leave showing the ad to a later click. On the main screen, a
 * failure turns the waiting dialog into a cancelable connection-error message. A success shows the
 * ad at once if that dialog is still up, then cancels the dialog. Each outcome is logged with a
 * WithoutVPN or ByVPN detail.
 */
package app.ads

import homescreen.AdFullScreenCallback
import android.app.Dialog
import androidx.appcompat.app.AppCompatActivity
import com.oblavel.bitbak2024.R
import com.oblavel.bitbak2024.app.ui.DisConnectingActivity
import com.oblavel.bitbak2024.app.ui.cv.TextViewBold
import com.oblavel.bitbak2024.app.ui.cv.TextViewRegular
import com.oblavel.bitbak2024.app.ui.home.MainActivity
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.oblavel.bitbak2024.app.analytics.AnalyticsHelper

// mode 0: disconnect screen, else: main screen
class RewardedLoadCallback(
    private val activity: AppCompatActivity,
    private val mode: Int
) : RewardedInterstitialAdLoadCallback() {
    override fun onAdFailedToLoad(adError: LoadAdError) {
        when (mode) {
            0 -> {
                AnalyticsHelper.logEvent(
                    AnalyticsHelper.createBundle("label", "RewardedInterstitialDisconnect", "detail", "WithoutVPN - Error: " + AnalyticsHelper.errorDetail("domain: ", adError.domain, ", code: ", adError.code, ", message: ").append(adError.message).toString()),
                    "RewIntDisAdFailedToLoad20.0"
                )
                (activity as DisConnectingActivity).rewardedInterstitialAd = null
                // Finishing even on failure keeps the disconnect from hanging; the later click
                // then finds no rewarded ad and moves on to its other branches.
                activity.finishDisconnect()
            }

            else -> {
                AnalyticsHelper.logEvent(
                    AnalyticsHelper.createBundle("label", "RewardedInterstitialDisconnect", "detail", "ByVPN - Error: " + AnalyticsHelper.errorDetail("domain: ", adError.domain, ", code: ", adError.code, ", message: ").append(adError.message).toString()),
                    "RewIntDisAdFailedToLoad20.0"
                )

                (activity as MainActivity).let { activity ->
                    activity.rewardedInterstitialAd = null
                    try {
                        // The null checks on the holder and on each view skip any part of the
                        // dialog that is not present.
                        if (activity.bindingHolder != null) {
                            val txtMessage = activity.bindingHolder!!.txtMessage as TextViewRegular?
                            if (txtMessage != null) {
                                txtMessage.setText(R.string.PoorConnection)
                            }
                        }
                        if (activity.bindingHolder != null) {
                            val txtTitle = activity.bindingHolder!!.txtTitle as TextViewBold?
                            if (txtTitle != null) {
                                txtTitle.setText(R.string.ConnectionError)
                            }
                        }
                        // Making the dialog cancelable lets the user close the error message with
                        // the back key.
                        if (activity.smartDialog != null) {
                            activity.smartDialog!!.setCancelable(true)
                        }
                    } catch (e: Exception) {
                        // UI failures here are printed and ignored; the ad reference stays
                        // cleared.
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    override fun onAdLoaded(rewardedInterstitialAd: RewardedInterstitialAd) {
        when (mode) {
            0 -> {
                (activity as DisConnectingActivity).let {
                    AnalyticsHelper.logEvent(
                        AnalyticsHelper.createBundle("label", "RewardedInterstitialDisconnect", "detail", "WithoutVPN"),
                        "RewIntDisAdLoaded20.0"
                    )

                    // The ad's callback is DisconnectAdCallback mode 1, the rewarded branch, so
                    // dismissing or failing to show clears this field and finishes the screen.
                    it.rewardedInterstitialAd = rewardedInterstitialAd
                    rewardedInterstitialAd.fullScreenContentCallback =
                        DisconnectAdCallback(activity, 1)

                    // The ad is not shown here; finishDisconnect runs right away and showing waits
                    // for DisconnectClickListener.
                    it.finishDisconnect()
                }
            }

            else -> (activity as MainActivity).let { mainActivity ->
                val smartDialog: Dialog? = mainActivity.smartDialog
                // A null dialog also passes this check. If the dialog exists but is no longer
                // showing, the loaded ad is dropped without being stored or logged.
                if (smartDialog == null || smartDialog.isShowing) {
                    AnalyticsHelper.logEvent(
                        AnalyticsHelper.createBundle(
                            "label",
                            "RewardedInterstitialDisconnect",
                            "detail",
                            "ByVPN"
                        ), "RewIntDisAdLoaded20.0"
                    )
                    mainActivity.rewardedInterstitialAd = rewardedInterstitialAd
                    rewardedInterstitialAd.fullScreenContentCallback =
                        AdFullScreenCallback(mainActivity, 2)
                    try {
                        // The ad is shown only while the dialog is up, so with a null dialog it is
                        // stored but not shown here.
                        if (mainActivity.rewardedInterstitialAd != null && mainActivity.smartDialog != null && mainActivity.smartDialog!!.isShowing) {
                            mainActivity.rewardedInterstitialAd?.show(mainActivity, mainActivity)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // The waiting dialog is cancelled after show is called, so the ad takes its
                    // place on screen.
                    if (mainActivity.smartDialog != null) {
                        mainActivity.smartDialog!!.cancel()
                    }
                }
            }
        }
    }
}
