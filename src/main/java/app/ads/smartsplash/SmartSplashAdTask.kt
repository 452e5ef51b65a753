/*
 * A Runnable that polls for a ready smart ad, with its behaviour chosen by the constructor that
 * built it. Branch 0 counts a check while flagA is set and posts branch 1 to the UI thread. Branch
 * 1 shows smartInterstitialAd, or calls goNext, once both flags are set. Tasks built from the same
 * Ref objects share these flags and this counter, and branch 1 resets them.
 */
package app.ads.smartsplash

import com.oblavel.bitbak2024.app.ui.smartsplash.SecondSplashActivity
import container.AppContainer
import kotlin.jvm.internal.Ref

class SmartSplashAdTask private constructor(
    val branch: Int,
    val flagA: Ref.BooleanRef,
    val flagB: Ref.BooleanRef,
    val counter: Ref.IntRef,
    val activity: SecondSplashActivity,
) : Runnable {
    /**
     * The two constructors differ only in argument order, which picks the branch: this one gives
     * branch 0 and the other gives branch 1.
     */
    constructor(flagA: Ref.BooleanRef, activity: SecondSplashActivity, counter: Ref.IntRef, flagB: Ref.BooleanRef) : this(0, flagA, flagB, counter, activity)
    constructor(flagA: Ref.BooleanRef, flagB: Ref.BooleanRef, counter: Ref.IntRef, activity: SecondSplashActivity) : this(1, flagA, flagB, counter, activity)

    override fun run() {
        val splash = activity
        val count = counter
        val second = flagB
        val first = flagA
        when (branch) {
            // Counts one more check and hands the result check to the UI thread with the flags swapped
            0 -> {
                if (first.element) {
                    count.element++
                    splash.runOnUiThread(SmartSplashAdTask(second, first, count, splash))
                }
            }
            // Shows the ad once both flags are set, or gives up after 13 checks
            else -> {
                if (first.element && second.element) {
                    // After the swap, second is the caller's original flagA, so clearing it stops
                    // later branch-0 runs from counting.
                    second.element = false
                    count.element = 0
                    splash.adResponded = true
                    splash.adShowing = true
                    splash.smartInterstitialAd?.show(splash)
                        ?: splash.goNext()
                } else if (count.element == 13) {
                    // The count is compared with exactly 13 and reset here and after a show, so
                    // the next round starts again from zero.
                    second.element = false
                    count.element = 0
                    // On giving up, the app-wide showing state is cleared before the splash moves
                    // on.
                    AppContainer.setAdShowing(false)
                    splash.goNext()
                }
            }
        }
    }
}
