/*
 * Robolectric tests for the screens reached from HomeActivity's menu. Each test logs in through
 * AppRun.homeWithDrivers, which sets the language to "1", so every expectation uses the _esp
 * resources. Screens are opened by menu index and driven through their views. The tests then check
 * dialogs, toasts and what the tracking server recorded. holdTasks and release block
 * AsyncTask.SERIAL_EXECUTOR to simulate a slow network, so replies can arrive after the user has
 * left a screen.
 */
package com.garvidex.matrackgpsspanish

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.AsyncTask
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.TextView
import com.garvidex.matrackgpsspanish.AppRun.EMAIL
import com.garvidex.matrackgpsspanish.AppRun.PASSWORD
import com.garvidex.matrackgpsspanish.activity.HomeActivity
import com.garvidex.matrackgpsspanish.activity.MainActivity
import com.garvidex.matrackgpsspanish.fragment.changePassword
import com.garvidex.matrackgpsspanish.fragment.help
import com.garvidex.matrackgpsspanish.fragment.instafence
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import trackingserver.TrackingServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch

/** Instafence, the help screen's four rows and roadside assistance, each reached from HomeActivity's menu. */
@RunWith(RobolectricTestRunner::class)
class HelpScreensTest {

    /**
     * JUnit creates a new instance for every test, so each test starts with the server reset and
     * any earlier map timer stopped.
     */
    private val server = AppRun.server()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs pending main-looper work, such as the fragment transaction that showScreen queues.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The default language "1" is what makes every string in these tests Spanish.
     */
    private fun home(): HomeActivity = AppRun.homeWithDrivers()

    /** Taps the menu item id (3 instafence form, 4 help, 5 roadside assistance); returns the shown screen. */
    private fun open(activity: HomeActivity, id: Int): Fragment {
        // RoboMenuItem carries only the id, and HomeActivity maps ids to screens by index.
        activity.onOptionsItemSelected(RoboMenuItem(id))
        idle()
        // Only valid after idle(), once the replace transaction has been committed.
        return activity.supportFragmentManager.findFragmentById(R.id.frame)!!
    }

    /** Taps the arrow of the help screen's row. */
    private fun tapRow(activity: HomeActivity, position: Int) {
        // A row's view holder exists only after the list has been laid out, hence the !!.
        val rows = activity.supportFragmentManager.findFragmentById(R.id.frame)!!.view!!.findViewById<RecyclerView>(R.id.recycler_view)
        rows.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.next).performClick()
        idle()
    }

    private fun latestAlert(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * Polls until the latest alert is showing with exactly this message; it may come from an async
     * reply.
     */
    private fun waitForAlert(message: Int) = AppRun.waitFor("the dialog ${app.getString(message)}") {
        latestAlert()?.let { it.isShowing && shadowOf(it).message.toString() == app.getString(message) } == true
    }

    /** Holds the app's AsyncTasks (they run one at a time) as a slow network does, until release. */
    private fun holdTasks() = CountDownLatch(1).also { gate -> AsyncTask.SERIAL_EXECUTOR.execute { gate.await() } }

    /**
     * The marker task queues behind everything already on the serial executor. Once done reaches
     * zero, every held task has finished its background part, and idle() then delivers their
     * onPostExecute calls.
     */
    private fun release(gate: CountDownLatch) {
        gate.countDown()
        val done = CountDownLatch(1)
        AsyncTask.SERIAL_EXECUTOR.execute { done.countDown() }
        AppRun.waitFor("the held tasks") { done.count == 0L }
        idle()
    }

    @Test
    fun instafenceLeftBeforeItsReplyOrAnsweredByAnErrorPageShowsNoCrash() {
        // The instafence reply is held until the help screen has replaced the form. The frame must
        // still show help afterwards, without a crash.
        val activity = home()
        val gate = holdTasks()
        open(activity, 3).view!!.findViewById<View>(R.id.submit).performClick()
        idle()
        assertTrue(open(activity, 4) is help)
        release(gate)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.frame) is help)

        // A server answering with an error page instead of its JSON.
        server.stop()
        // Takes over port 80 after the tracking server stops. It answers every path with a 502 and
        // an HTML body.
        val page = HttpServer.create(InetSocketAddress(80), 0)
        // A length of 0 in sendResponseHeaders means a chunked body of unknown length.
        page.createContext("/") { it.sendResponseHeaders(502, 0); it.responseBody.use { out -> out.write("<html>Bad gateway</html>".toByteArray()) } }
        page.start()
        try {
            open(activity, 3).view!!.findViewById<View>(R.id.submit).performClick()
            // The failure dialog here is the appcompat AlertDialog, so it is found through
            // ShadowDialog rather than ShadowAlertDialog.
            AppRun.waitFor("the failure dialog") { (ShadowDialog.getLatestDialog() as? android.support.v7.app.AlertDialog)?.isShowing == true }
            assertEquals(app.getString(R.string.server_connection_issue_esp),
                ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        } finally {
            // Runs even if an assertion fails, so port 80 is always freed.
            page.stop(0)
        }
    }

    @Test
    fun instafenceListsDriversPostsChosenOneAndShowsServerMessage() {
        val activity = home()
        val form = open(activity, 3).view!!
        val spinner = form.findViewById<Spinner>(R.id.selectDriver_text)
        // The spinner lists the names the map saved in "drivers", in server order.
        assertEquals(listOf("Juan Perez", "Maria Lopez", "Carlos Ruiz"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        spinner.setSelection(1, false) // as a device does: the spinner reports it on its next layout
        idle()
        form.findViewById<View>(R.id.submit).performClick()
        AppRun.waitFor("the server's message") { (ShadowDialog.getLatestDialog() as? android.support.v7.app.AlertDialog)?.isShowing == true }
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.frame) is instafence)
        // The chosen driver is stored under "driver" as well as posted.
        assertEquals("Maria Lopez", AppRun.pref().getString("driver", ""))
        // Exactly one instafence was recorded, for the second spinner entry.
        assertEquals("Maria Lopez", server.instafences.single().driver)
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        // Only the prefix is fixed; the test does not pin the rest of the message.
        assertTrue(message, message.startsWith("Instafence añadida para Maria Lopez en "))

        // Without saved drivers the form shows the sync-issue dialog.
        AppRun.pref().edit().putString("drivers", "").commit()
        // With the "drivers" preference empty, opening the form shows the sync-issue alert at
        // once.
        val form2 = open(activity, 3).view!!
        assertEquals(app.getString(R.string.data_sync_issue_esp), shadowOf(latestAlert()).title.toString())
        // Closing it and submitting anyway sends no driver; the server's answer says so.
        latestAlert()!!.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // The form still posts after the alert is closed; the server's "Conductor desconocido"
        // reply is awaited below.
        form2.findViewById<View>(R.id.submit).performClick()
        AppRun.waitFor("the server's answer") {
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)?.text?.startsWith("Conductor desconocido") == true
        }
        // The count is still 1, so the post without a driver added no instafence.
        assertEquals(1, server.instafences.size)
    }

    @Test
    fun changePasswordChecksFieldsThenServerTakesNewPassword() {
        val activity = home()
        open(activity, 4)
        tapRow(activity, 0)
        // Row 0 of the help list replaces the frame with the change-password screen.
        val screen = activity.supportFragmentManager.findFragmentById(R.id.frame) as changePassword
        // Fills the old, new and confirm fields, taps submit and runs the resulting main-looper
        // work.
        fun submit(old: String, new: String, confirm: String) {
            val view = screen.view!!
            view.findViewById<EditText>(R.id.old_password).setText(old)
            view.findViewById<EditText>(R.id.new_password).setText(new)
            view.findViewById<EditText>(R.id.re_enter_new_password).setText(confirm)
            view.findViewById<View>(R.id.submit).performClick()
            idle()
        }
        submit(PASSWORD, "secret2", "secret3")
        // A new password that differs from its confirmation gives the mismatch alert.
        waitForAlert(R.string.confirm_password_correctly_esp)
        submit(PASSWORD, "", "")
        // A blank new password gives a toast, not a dialog.
        assertEquals(app.getString(R.string.enter_valid_data_for_fields_esp), ShadowToast.getTextOfLatestToast())
        // Padded values still succeed and the server stores "secret2", so all three fields are
        // trimmed before they are compared and sent.
        submit(" $PASSWORD ", "secret2 ", " secret2")
        waitForAlert(R.string.password_changed_successfully_esp)
        assertEquals("secret2", server.passwordOf(EMAIL))
        // A wrong old password gives the failure alert and leaves the stored password unchanged.
        submit("wrong", "secret4", "secret4")
        waitForAlert(R.string.reset_password_failed_esp)
        assertEquals("secret2", server.passwordOf(EMAIL))

        // The screen's back control returns to the help list.
        screen.view!!.findViewById<View>(R.id.back).performClick()
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.frame) is help)

        // The login screen now gets in with the new password.
        val main = AppRun.launch<MainActivity>(Intent(app, MainActivity::class.java))
        // A fresh login screen must open HomeActivity with the new password.
        AppRun.typeLogin(main, EMAIL, "secret2")
        AppRun.waitFor("the login to open HomeActivity") { shadowOf(app).nextStartedActivity != null }
    }

    @Test
    fun contactUsOffersMailToSupportWithSubject() {
        val activity = home()
        open(activity, 4)
        tapRow(activity, 1)
        // nextStartedActivity consumes the intent that was recorded when the row was tapped.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        assertEquals("support@company.example", mail.data!!.schemeSpecificPart)
        assertEquals(app.getString(R.string.support_mail_esp), mail.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun rateUsPostsRatingShowsThanksAndFailureToasts() {
        val activity = home()
        open(activity, 4)
        // Row 2 opens a dialog with a custom view. The helper sets the stars and the comment, taps
        // submit and returns the dialog for later checks.
        fun rate(stars: Float, comment: String): AlertDialog {
            tapRow(activity, 2)
            val dialog = latestAlert()!!
            val view = shadowOf(dialog).view
            view.findViewById<RatingBar>(R.id.ratingBar).rating = stars
            view.findViewById<EditText>(R.id.ratingText).setText(comment)
            view.findViewById<View>(R.id.submit).performClick()
            return dialog
        }
        val dialog = rate(4f, "Muy buena")
        val view = shadowOf(dialog).view
        // A successful post swaps the rating layout for the thanks layout in the same dialog.
        AppRun.waitFor("the thanks view") { view.findViewById<View>(R.id.thanks_layout).visibility == View.VISIBLE }
        // The rating is recorded with the account email and the stars as a double.
        assertEquals(TrackingServer.Rating(EMAIL, 4.0, "Muy buena"), server.ratings.single())
        assertEquals(View.GONE, view.findViewById<View>(R.id.rating_layout).visibility)
        assertEquals(app.getString(R.string.thank_you_text_esp), view.findViewById<TextView>(R.id.thanksText).text.toString())
        view.findViewById<View>(R.id.backBtn).performClick()
        assertFalse(dialog.isShowing)

        // The server forgets the session: the post fails, the dialog closes with the toast.
        server.reset()
        // After the reset the server no longer knows the session; the failed post closes the
        // dialog and shows a toast.
        val refused = rate(2f, "")
        AppRun.waitFor("the failed post to close the dialog") { !refused.isShowing }
        assertEquals(app.getString(R.string.send_feedback_esp), ShadowToast.getTextOfLatestToast())
        assertTrue(server.ratings.isEmpty())

        // The screen is left before the failed reply arrives: the toast still shows.
        val gate = holdTasks()
        // This rating post is held by the gate. The dialog is closed and the menu moves to the
        // instafence form before the reply arrives.
        rate(2f, "")
        shadowOf(latestAlert()).view.findViewById<View>(R.id.close).performClick()
        open(activity, 3)
        // Clearing the toasts first means the check below can only see a toast from the late
        // reply.
        ShadowToast.reset()
        release(gate)
        // The failure toast still shows even though its screen is gone.
        assertEquals(app.getString(R.string.send_feedback_esp), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun changeLanguageSavesOtherOneAndRestartsHost() {
        val activity = home()
        open(activity, 4)
        tapRow(activity, 3)
        var view = shadowOf(latestAlert()).view
        // Row 3 opens the language dialog, titled in Spanish.
        assertEquals(app.getString(R.string.change_language_esp), view.findViewById<TextView>(R.id.select_language_layout_title).text.toString())
        // The current language "1" preselects Spanish.
        assertEquals(R.id.spanish, view.findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId)
        view.findViewById<RadioGroup>(R.id.radioGroup).check(R.id.english)
        view.findViewById<View>(R.id.submit).performClick()
        idle()
        // Saving English stores "0" and finishes the host so it restarts.
        assertEquals("0", AppRun.pref().getString("language", ""))
        assertTrue(activity.isFinishing)
        // The restart intent opens a new HomeActivity that reads the saved language.
        val restarted = AppRun.launch<HomeActivity>(shadowOf(app).nextStartedActivity)
        val rows = open(restarted, 4).view!!
        // The help rows are now in English.
        assertEquals(listOf("Change password", "Contact us", "Rate us", "Change language"), AppRun.visibleText(rows))

        // Saving the language already in use changes nothing.
        tapRow(restarted, 3)
        view = shadowOf(latestAlert()).view
        // English is preselected after the restart.
        assertEquals(R.id.english, view.findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId)
        view.findViewById<View>(R.id.submit).performClick()
        idle()
        // Saving the language already in use neither finishes the host nor starts another
        // activity.
        assertFalse(restarted.isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("0", AppRun.pref().getString("language", ""))
    }

    @Test
    fun roadsideLoadsAssistancePageAndCancelsOnCertificateError() {
        val activity = home()
        val webView = open(activity, 5).view!!.findViewById<WebView>(R.id.webView)
        // The screen loads a fixed assistance page with JavaScript, wide viewport and overview
        // mode enabled.
        assertEquals("https://www.blinkroadside.com/app.html#/disablement/confirm-location/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.useWideViewPort)
        assertTrue(webView.settings.loadWithOverviewMode)
        val client = shadowOf(webView).webViewClient
        val answers = ArrayList<String>()
        // Records what the app answers instead of acting on the connection.
        val handler = object : SslErrorHandler() {
            override fun proceed() { answers.add("proceed") }
            override fun cancel() { answers.add("cancel") }
        }
        // An untrusted-certificate error for the current page, with no certificate attached.
        client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, webView.url))
        val dialog = latestAlert()!!
        assertEquals(app.getString(R.string.security_certificate_title_esp), shadowOf(dialog).title.toString())
        assertEquals(app.getString(R.string.security_certificate_message_esp), shadowOf(dialog).message.toString())
        // Both buttons are pressed in turn; the result must be exactly one answer, cancel, so the
        // handler is never told to proceed.
        for (button in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)) {
            dialog.getButton(button).performClick()
            idle()
        }
        assertEquals(listOf("cancel"), answers)
    }
}
