/*
 * Handles the send button by reading the two Ref holders that SupportDialogItemClickListener
 * fills, and refuses with a toast until the flag is set. It then chooses the message, closes the
 * dialog and passes the text to the activity's sendEmail.
 */
package homescreen

import android.app.Dialog
import android.view.View
import android.widget.Toast
import com.oblavel.bitbak2024.app.ui.home.MainActivity
import com.oblavel.bitbak2024.databinding.ServerLayoutBinding
import kotlin.jvm.internal.Ref

/**
 * The send button of the support dialog: mails the picked topic, or the custom text when the
 * custom option is picked. Nothing picked yet only asks the user to pick a topic.
 */
class SupportDialogLinkListener(
    val itemSelectedRef: Ref.BooleanRef,
    val binding: ServerLayoutBinding,
    val selectedTextRef: Ref.ObjectRef<String>,
    val activity: MainActivity,
    val dialog: Dialog
) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (!itemSelectedRef.element) {
            Toast.makeText(activity, "Please choose a topic first.", Toast.LENGTH_SHORT).show()
            return
        }
        val customText = binding.edPlaceholder
        // A visible input means the custom option is active, so its typed text wins over the
        // stored topic text, which still holds the last topic tapped.
        val message = if (customText.visibility == View.VISIBLE) customText.text.toString() else selectedTextRef.element
        dialog.dismiss()
        activity.sendEmail(message)
    }
}
