/*
 * Exercises the home screen's drawer menu and dialogs: share, FAQ, policy, support mail, the
 * update prompts, rate-us and the notification permission request. home builds MainActivity,
 * settles its startup work and drains the started-activity queue, so a test's later started() call
 * sees only what its own click launched. Stored preference keys and AppContainer values set before
 * or between steps choose which dialog appears. dialog returns the latest dialog only while it is
 * still showing, and that is how tests tell a closed dialog from an open one.
 */
package com.oblavel.bitbak2024.app.ui.home

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oblavel.bitbak2024.R
import com.oblavel.bitbak2024.TestHost
import com.oblavel.bitbak2024.app.ui.faq.FAQActivity
import com.oblavel.bitbak2024.data.local.sharepref.AppPreferences.Key
import container.AppContainer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The home screen's menu, the support, update and rate-us dialogs and the notification permission. */
@RunWith(RobolectricTestRunner::class)
class MenuAndDialogsTest {
    /**
     * Every activity built here is destroyed after the test.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    @After
    fun destroy() = controllers.forEach { it.destroy() }

    /**
     * Each call builds a fresh activity, so state written to keys in between is read again by
     * onCreate.
     */
    private fun home(): MainActivity {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controllers += controller
        TestHost.settle()
        // The notification permission request is a started activity too.
        while (controller.get().started() != null) continue
        return controller.get()
    }

    /** The broadcast the VPN service sends once the tunnel is up; the home screen turns connected a second later. */
    private fun MainActivity.tunnelUp() {
        sendBroadcast(Intent("rob2vpnStartV2rayServiceAndShowNotificationIntentFilter").setPackage(packageName))
        TestHost.settle(1500)
    }

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick()
    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Takes the next activity this activity started, removing it from the queue.
     */
    private fun MainActivity.started(): Intent? = shadowOf(this).nextStartedActivity
    /**
     * The chooser's wrapped intent; the !! fails the test when the extra is missing.
     */
    private fun Intent.inner(): Intent = getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    /**
     * null when no dialog was shown or the latest one has been closed.
     */
    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    @Test
    fun menuSharesOpensFaqAndPolicy() {
        TestHost.reset()
        Key.GOOGLE_PLAY_LINK.setString("https://store.example/bitbak")
        Key.POLICY_LINK.setString("https://policy.example/bitbak")
        val activity = home()

        // The first menu item shares: a chooser around an ACTION_SEND whose text ends with the
        // stored store link.
        activity.click(R.id.firstItem)
        val share = activity.started()!!
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals(Intent.ACTION_SEND, share.inner().action)
        assertTrue(share.inner().getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("\nhttps://store.example/bitbak"))

        activity.click(R.id.secondItem)
        val faqController = Robolectric.buildActivity(FAQActivity::class.java, activity.started()).setup()
        controllers += faqController
        val rows = faqController.get().findViewById<RecyclerView>(R.id.rvFaq)
        // Without a measure and a layout the RecyclerView creates no child rows to inspect.
        rows.measure(0, 0); rows.layout(0, 0, 1080, 1920)
        val first = rows.getChildAt(0)
        assertEquals(activity.getString(R.string.scr_faq_q1), first.findViewById<TextView>(R.id.tvQuestion).text.toString())
        val answer = first.findViewById<TextView>(R.id.tvAnswer)
        assertEquals(activity.getString(R.string.scr_faq_a1), answer.text.toString())
        // Clicking a question row makes its answer visible.
        first.performClick()
        assertEquals(View.VISIBLE, answer.visibility)

        // The third item opens the stored policy link with ACTION_VIEW.
        activity.click(R.id.thirdItem)
        val policy = activity.started()!!
        assertEquals(Intent.ACTION_VIEW, policy.action)
        assertEquals("https://policy.example/bitbak", policy.dataString)

        // Empty links fall back to the built-in ones.
        Key.GOOGLE_PLAY_LINK.setString("")
        Key.POLICY_LINK.setString("")
        activity.click(R.id.firstItem)
        assertTrue(activity.started()!!.inner().getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("\nhttps://play.google.com/store/apps/details?id=com.example.app"))
        activity.click(R.id.thirdItem)
        assertEquals("http://policy.example/privacy.html", activity.started()!!.dataString)
    }

    @Test
    fun supportDialogMailsTheTopicOrTheOwnText() {
        TestHost.reset()
        Key.EMAIL_ADDRESS.setString("help@bitbak.example")
        val activity = home()
        activity.click(R.id.fourthItem)
        val support = dialog()!!

        // No topic yet: the user is told and nothing is sent.
        support.click(R.id.button1)
        assertEquals("Please choose a topic first.", ShadowToast.getTextOfLatestToast())
        assertTrue(support.isShowing)
        assertNull(activity.started())

        // Picks one of the preset topics; its string becomes the mail's body.
        support.click(R.id.consSecondOption)
        support.click(R.id.button1)
        // With a topic chosen, the send closes the dialog and starts a chooser around the mail.
        assertFalse(support.isShowing)
        val mail = activity.started()!!.inner()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // A mailto: intent with the recipients in EXTRA_EMAIL rather than in the URI.
        assertEquals("mailto:", mail.dataString)
        assertEquals(listOf("help@bitbak.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals(activity.getString(R.string.dlg_support_second), mail.getStringExtra(Intent.EXTRA_TEXT))

        // The own topic opens its text field and sends what was typed.
        activity.click(R.id.fourthItem)
        val custom = dialog()!!
        // The own-text option reveals the text field.
        custom.click(R.id.consPlaceholder)
        val field = custom.findViewById<EditText>(R.id.edPlaceholder)
        assertEquals(View.VISIBLE, field.visibility)
        field.setText("The app asks for my password")
        custom.click(R.id.button1)
        assertEquals("The app asks for my password", activity.started()!!.inner().getStringExtra(Intent.EXTRA_TEXT))

        activity.click(R.id.fourthItem)
        // button2 closes the dialog without starting anything.
        dialog()!!.click(R.id.button2)
        assertNull(dialog())
        assertNull(activity.started())
    }

    @Test
    fun optionalUpdateOnConnectOpensTheUpdateLink() {
        TestHost.reset()
        Key.UPDATE_LINK.setString("https://store.example/update")
        // Version 21 is above the installed 20, so an update is offered; setForceUpdate(false)
        // makes it optional.
        AppContainer.setAppVersion(21f)
        AppContainer.setForceUpdate(false)
        val activity = home()
        // The optional offer waits for a connection and is not shown at start.
        assertNull(dialog())

        activity.tunnelUp()
        val update = dialog()!!
        // Cancelable, because the update is optional.
        assertTrue(shadowOf(update).isCancelable)
        assertEquals(Key.ENGLISH_UPDATE_TEXT.getString(), update.text(R.id.statusView))
        // Records the offered version as shown, in its float text form.
        assertEquals("21.0", Key.SHOWED_APP_VERSION_UPDATE.getString())
        update.click(R.id.primaryView)
        assertFalse(update.isShowing)
        val open = activity.started()!!
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://store.example/update", open.dataString)
        // Opening the update link also finishes the home screen.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun updateVersionForceAndForceLimitEdges() {
        TestHost.reset()
        AppContainer.setAppVersion(20f)
        AppContainer.setForceUpdate(false)
        val same = home()
        same.changeUiStateToConnected()
        assertNull("20.0 is the installed version", dialog())

        // Optional update: the text follows IS_IRANIAN_USER, "later" closes it.
        AppContainer.setAppVersion(20.5f)
        Key.IS_IRANIAN_USER.setBoolean(true)
        // IS_IRANIAN_USER true selects UPDATE_TEXT instead of ENGLISH_UPDATE_TEXT.
        same.changeUiStateToConnected()
        val optional = dialog()!!
        assertEquals(Key.UPDATE_TEXT.getString(), optional.text(R.id.statusView))
        optional.click(R.id.secondaryView)
        assertFalse(optional.isShowing)
        Key.IS_IRANIAN_USER.setBoolean(false)

        // Forced on connect: blocking, the text follows the language, and the connection is not counted.
        AppContainer.setForceUpdate(true)
        // With the "fa" language a forced update also uses UPDATE_TEXT.
        Key.LANGUAGE_SELECTED.setString("fa")
        val count = Key.CONNECTION_COUNT.getInt()
        same.changeUiStateToConnected()
        val forced = dialog()!!
        // A forced prompt cannot be cancelled, and it has no secondary button or icon.
        assertFalse(shadowOf(forced).isCancelable)
        assertEquals(View.GONE, forced.findViewById<View>(R.id.secondaryView).visibility)
        assertEquals(View.GONE, forced.findViewById<View>(R.id.iconView).visibility)
        assertEquals(Key.UPDATE_TEXT.getString(), forced.text(R.id.statusView))
        // The connection that met a forced update is not counted.
        assertEquals(count, Key.CONNECTION_COUNT.getInt())
        forced.click(R.id.primaryView)
        assertEquals(Key.UPDATE_LINK.getString(), same.started()!!.dataString)
        assertTrue(same.isFinishing)
        Key.LANGUAGE_SELECTED.setString("en")

        // At start a forced update is prompted only once FORCE_LIMIT reaches 4.
        Key.FORCE_LIMIT.setInt(3)
        // A new dialog here would raise this count, which measures whether a prompt appeared at
        // start.
        val shown = ShadowDialog.getShownDialogs().size
        home()
        // FORCE_LIMIT 3 is below the threshold: no prompt at start.
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        Key.FORCE_LIMIT.setInt(4)
        home()
        // FORCE_LIMIT 4 reaches it: exactly one new prompt.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size)
        val atLimit = dialog()!!
        assertFalse(shadowOf(atLimit).isCancelable)
        assertEquals(Key.ENGLISH_UPDATE_TEXT.getString(), atLimit.text(R.id.statusView))
    }

    @Test
    fun rateUsOnTheFifthConnectionOpensTheStore() {
        TestHost.reset()
        Key.IS_IRANIAN_USER.setBoolean(true)
        // The connection about to come up raises the count from 4 to 5, which triggers rate-us.
        Key.CONNECTION_COUNT.setInt(4)
        Key.GOOGLE_PLAY_LINK.setString("https://store.example/bitbak")
        val activity = home()
        activity.tunnelUp()
        assertEquals(5, Key.CONNECTION_COUNT.getInt())
        val rateUs = dialog()!!
        // The message is rate_us_text formatted with the app's name as its argument.
        assertEquals(activity.getString(R.string.rate_us_text, "ROB2 VPN"), rateUs.text(R.id.messageView))
        rateUs.click(R.id.primaryView)
        assertFalse(rateUs.isShowing)
        val store = activity.started()!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        // The rate button opens the stored store link.
        assertEquals("https://store.example/bitbak", store.dataString)
    }

    @Test
    fun rateUsEveryFifthConnectionAndTwoCancels() {
        TestHost.reset()
        val activity = home()
        // Stores count - 1 because connecting adds one; a dialog only counts if it is new and
        // showing.
        fun connectedWithCount(count: Int, iranian: Boolean): Dialog? {
            Key.CONNECTION_COUNT.setInt(count - 1)
            Key.IS_IRANIAN_USER.setBoolean(iranian)
            val last = ShadowDialog.getLatestDialog()
            activity.changeUiStateToConnected()
            return ShadowDialog.getLatestDialog()?.takeIf { it !== last && it.isShowing }
        }
        assertNull(connectedWithCount(4, true))
        assertNull(connectedWithCount(6, true))
        // Count 5 alone is not enough: rate-us also needs IS_IRANIAN_USER.
        assertNull(connectedWithCount(5, false))
        // 10 is a multiple of five as well, so the prompt comes on every fifth connection and not
        // only the fifth.
        val first = connectedWithCount(10, true)!!
        assertEquals(activity.getString(R.string.rate_us_text, "ROB2 VPN"), first.text(R.id.messageView))

        // The first cancel asks again with the second text; the second cancel only closes.
        first.click(R.id.secondaryView)
        assertFalse(first.isShowing)
        // The first cancel marks rate-us as rejected and asks again with the second text.
        assertTrue(activity.isRateUsRejected)
        val second = dialog()!!
        assertEquals(activity.getString(R.string.rate_us_text_again), second.text(R.id.messageView))
        second.click(R.id.secondaryView)
        assertFalse(second.isShowing)
        // No third dialog follows the second cancel.
        assertSame(second, ShadowDialog.getLatestDialog())
        assertNull(activity.started())
    }

    @Test
    fun notificationPermissionIsAskedOnlyWhenNotGranted() {
        TestHost.reset()
        val asked = home()
        // The first start without the permission requests POST_NOTIFICATIONS only.
        val request = shadowOf(asked).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // The answer is taken as it comes (ActionDispatcher kind 2): nothing follows either way.
        asked.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        TestHost.settle()
        assertFalse(asked.isFinishing)
        assertNull(asked.started())

        shadowOf(TestHost.app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        val rationale = home()
        // When a rationale should be shown, the home screen requests nothing.
        assertNull(shadowOf(rationale).lastRequestedPermission)
        shadowOf(TestHost.app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, false)
        shadowOf(TestHost.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Once the permission is granted, nothing is requested either.
        assertNull(shadowOf(home()).lastRequestedPermission)
    }
}
