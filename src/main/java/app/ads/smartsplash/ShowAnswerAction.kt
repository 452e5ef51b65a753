package app.ads.smartsplash

import android.view.View
import com.oblavel.bitbak2024.app.ui.smartsplash.SecondSplashActivity

class ShowAnswerAction(
    val activity: SecondSplashActivity,
    val pendingAnswer: AnswerItem,
) : () -> Unit {
    /**
     * Makes the answer view visible before the text is written into it.
     */
    override fun invoke() {
        activity.binding.tvAnswer.visibility = View.VISIBLE
        val answerView = activity.binding.tvAnswer
        SecondSplashActivity.showText(activity, answerView, pendingAnswer.answer, null, 6)
    }
}
