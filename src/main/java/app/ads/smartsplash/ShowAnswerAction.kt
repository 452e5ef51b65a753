package app.ads.smartsplash

import android.widget.TextView
import com.oblavel.bitbak2024.app.ui.smartsplash.SecondSplashActivity

class ShowAnswerAction(
    val activity: SecondSplashActivity,
    val pendingAnswer: AnswerItem,
) : () -> Unit {
    /**
     * Makes the answer view visible before the text is written into it. The value 0 is
     * View.VISIBLE.
     */
    override fun invoke() {
        val i = SecondSplashActivity.STATE
        val splash = activity
        (splash.binding.tvAnswer as TextView).visibility = 0
        val answerView = splash.binding.tvAnswer as TextView
        SecondSplashActivity.showText(splash, answerView, pendingAnswer.answer, null, 6)
    }
}
