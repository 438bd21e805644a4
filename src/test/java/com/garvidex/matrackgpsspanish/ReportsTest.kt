/*
 * Drives the reports flow of HomeActivity under Robolectric. The options item opens a four-row
 * menu, each row's arrow opens a form, and submitting the form swaps in a report screen whose
 * WebView posts a payload. Two shadows record what would otherwise be lost: the URL and body given
 * to postUrl, and the value given to setProgress. The helpers share the `home` activity that login
 * sets, look up views inside whichever fragment fills R.id.frame, and idle the main looper after
 * each tap so fragment changes finish before asserting. Preferences carry state between screens:
 * dates, driver, data point, current tag, language and server.
 */
package com.garvidex.matrackgpsspanish

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Spinner
import android.widget.TextView
import com.dalvelia.webview.WebChromeClt
import com.example.webview.WebViewClt
import com.garvidex.matrackgpsspanish.activity.HomeActivity
import com.garvidex.matrackgpsspanish.activity.SplashScreen
import com.garvidex.matrackgpsspanish.fragment.dtc
import com.garvidex.matrackgpsspanish.fragment.dtcform
import com.garvidex.matrackgpsspanish.fragment.fuelreport
import com.garvidex.matrackgpsspanish.fragment.fuelreportform
import com.garvidex.matrackgpsspanish.fragment.mileage
import com.garvidex.matrackgpsspanish.fragment.mileageform
import com.garvidex.matrackgpsspanish.fragment.reports
import com.garvidex.matrackgpsspanish.fragment.travellog
import com.garvidex.matrackgpsspanish.fragment.travellogform
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date

/** Reports menu → four forms → four report screens (WebView POST), from HomeActivity's menu. */
@RunWith(RobolectricTestRunner::class)
class ReportsTest {

    /** Robolectric's WebView neither fetches nor keeps what postUrl was given: keep it. */
    @Implements(WebView::class)
    class PostKeepingWebView : ShadowWebView() {
        /**
         * Stays null until the screen posts, and the invalid-server test relies on that to prove
         * nothing was sent.
         */
        var posted: Pair<String, String>? = null

        @Implementation
        fun postUrl(url: String, postData: ByteArray) {
            // Decodes the body with the platform charset so tests can compare it as the plain
            // payload string.
            posted = url to String(postData)
        }
    }

    /** Activity.setProgress only draws with a requested window feature: keep its value. */
    @Implements(Activity::class)
    class ProgressKeepingActivity : ShadowActivity() {
        /**
         * -1 means setProgress was never called; the progress test expects the page percentage
         * times 100 here.
         */
        var shownProgress = -1

        @Implementation
        fun setProgress(value: Int) {
            shownProgress = value
        }
    }

    /**
     * Ties one menu row to its form and report fragment classes and the CURRENT_TAG each should
     * set. It also holds the menu strings for language 0 and 1, the operation used in the URL path
     * and payload, and text that must appear in the server's page.
     */
    private class ReportKind(val form: Class<*>, val formTag: String, val report: Class<*>, val reportTag: String,
                      val words: Pair<Int, Int>, val operation: String, val marker: String)

    // Each report of Maria Lopez for 12/02/2026–12/03/2026 (travel log: ignition points only).
    private val reportKinds = listOf(
        ReportKind(dtcform::class.java, HomeActivity.TAG_DTC_FORM, dtc::class.java, HomeActivity.TAG_DTC,
            R.string.dtc to R.string.dtc_esp, "dtcreport", "<td>P0171</td>"),
        ReportKind(travellogform::class.java, HomeActivity.TAG_TRAVELLOG_FORM, travellog::class.java, HomeActivity.TAG_TRAVELLOG,
            R.string.travellog to R.string.travellog_esp, "travellogreport", "<td>16:50</td>"),
        ReportKind(mileageform::class.java, HomeActivity.TAG_MILEAGE_FORM, mileage::class.java, HomeActivity.TAG_MILEAGE,
            R.string.mileage to R.string.mileage_esp, "mileagereport", "Total distance: 24.1 miles"),
        ReportKind(fuelreportform::class.java, HomeActivity.TAG_FUELREPORT_FORM, fuelreport::class.java, HomeActivity.TAG_FUELREPORT,
            R.string.fuel to R.string.fuel_esp, "fuelreport", "fuel added: 23.5 litres"))

    private val server = AppRun.server()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The store the screens read and write, so tests steer them by editing it and check results by
     * reading it back.
     */
    private val pref = AppRun.pref()
    /**
     * Set by login; every view helper reads through it, so login must come first in each test.
     */
    private lateinit var home: HomeActivity

    // Robolectric's own spinner selection calls the listener with no view and selects nothing:
    // select as Android does (layout, then the listener with the selected row).
    @Before
    fun realSpinners() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
    }

    @After
    fun restoreSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection")
    }

    /**
     * Runs the queued main-looper work, which completes fragment commits and posted callbacks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The fragment now in the frame container, asserted non-null because every check needs a
     * screen shown.
     */
    private fun shown() = home.supportFragmentManager.findFragmentById(R.id.frame)!!
    private fun <T : View> view(id: Int): T = shown().view!!.findViewById(id)
    /**
     * Clicks and then idles, so the screen the click opens is in place for the next lookup.
     */
    private fun tap(id: Int) = view<View>(id).performClick().also { idle() }
    /**
     * Empty string when no tag has been stored.
     */
    private fun tag() = pref.getString("CURRENT_TAG", "")

    private fun login(language: String) {
        home = AppRun.homeWithDrivers(language)
    }

    private fun menu(): RecyclerView {
        // Options item id 2 is the one that shows the reports list, as the tag check in the menu
        // test confirms.
        home.onOptionsItemSelected(RoboMenuItem(2))
        idle()
        return view(R.id.recycler_view)
    }

    private fun openForm(kind: ReportKind) {
        // The row index comes from the kind's position in reportKinds, so that list must keep the
        // menu's row order.
        menu().getChildAt(reportKinds.indexOf(kind)).findViewById<View>(R.id.next).performClick()
        idle()
    }

    /** Taps a date field and answers its picker with a 0-based month; returns the picker as it opened. */
    private fun pick(field: Int, year: Int, month: Int, day: Int): DatePickerDialog {
        tap(field)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Calls the listener as if the user had chosen that date, then closes the dialog.
        shadowOf(picker).onDateSetListenerCallback.onDateSet(picker.datePicker, year, month, day)
        picker.dismiss()
        // Returned after closing; its shadow still holds the date the picker opened at, which the
        // tests compare.
        return picker
    }

    /** Maria Lopez, 12/02/2026–12/03/2026, travel log with ignition points, then submit. */
    private fun fillAndSubmit(kind: ReportKind) {
        openForm(kind)
        // Month 11 is the twelfth month, since DatePicker months count from 0.
        pick(R.id.startDate_text, 2026, 11, 2)
        pick(R.id.endDate_text, 2026, 11, 3)
        // Row 1 of the driver list; row 0 is what an untouched spinner submits.
        view<Spinner>(R.id.selectDriver_text).setSelection(1)
        // Only the travel-log form has a data point spinner; its row 3 is the one whose payload
        // value is IGNITION.
        if (kind.form == travellogform::class.java) view<Spinner>(R.id.selectDatapoint_text).setSelection(3)
        // Lets the spinner listeners run before submit reads the stored choices.
        idle()
        tap(R.id.submit)
    }

    private fun posted() = Shadow.extract<PostKeepingWebView>(view<WebView>(R.id.webView)).posted

    private fun postToServer(url: String, body: String): String {
        val http = URL(url).openConnection() as HttpURLConnection
        // With doOutput set, HttpURLConnection sends a POST once the body is written.
        http.doOutput = true // a POST
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // `use` closes the stream, which ends the request body before the response is read.
        http.outputStream.use { it.write(body.toByteArray()) }
        // Reading inputStream sends the request and returns the page; an error status throws here
        // instead.
        return http.inputStream.bufferedReader().readText()
    }

    @Test
    fun menuListsFourReportsInTheLanguageAndEachArrowOpensItsForm() {
        login("0")
        // Language 0 shows each kind's first string, and after switching to 1 the same menu shows
        // the second ones.
        assertEquals(reportKinds.map { app.getString(it.words.first) }, AppRun.visibleText(menu()))
        // commit is synchronous, so the menu rebuilt next already sees the new language.
        pref.edit().putString("language", "1").commit()
        assertEquals(reportKinds.map { app.getString(it.words.second) }, AppRun.visibleText(menu()))
        assertEquals(HomeActivity.TAG_REPORTS, tag())
        for (kind in reportKinds) {
            openForm(kind)
            assertTrue(kind.form.isInstance(shown()))
            assertEquals(kind.formTag, tag())
            // Back from a form must return to the reports list and restore its tag and all four
            // rows.
            tap(R.id.back)
            assertTrue(shown() is reports)
            assertEquals(HomeActivity.TAG_REPORTS, tag())
            assertEquals(4, view<RecyclerView>(R.id.recycler_view).childCount)
        }
    }

    @Test
    fun formsStartTodayPickUpToTodayListDriversAndSubmitOpensTheirReport() {
        login("1")
        val today = SimpleDateFormat("dd/MM/yyyy").format(Date())
        // dd/MM/yyyy yields day, month and year in that order, which the destructuring relies on.
        val (d, m, y) = today.split("/").map { it.toInt() }
        for (kind in reportKinds) {
            openForm(kind)
            assertEquals(listOf(today, today), listOf(view<TextView>(R.id.startDate_text).text.toString(), view<TextView>(R.id.endDate_text).text.toString()))
            for (field in listOf(R.id.startDate_text, R.id.endDate_text)) {
                val picker = pick(field, 2026, 11, 2)
                // The picker opens at today with the month minus one, because its months count
                // from 0; a March today opens at month 2.
                assertEquals(listOf(y, m - 1, d), shadowOf(picker).run { listOf(year, monthOfYear, dayOfMonth) })
                // maxDate is about the current time, with one minute allowed for the test's own
                // run.
                assertTrue(Math.abs(picker.datePicker.maxDate - System.currentTimeMillis()) < 60000)
                // Language 1 writes day first, so month 11 shows as 12 after the day.
                assertEquals("02/12/2026", view<TextView>(field).text.toString())
            }
            assertEquals("02/12/2026", pref.getString("startdate", ""))
            assertEquals("02/12/2026", pref.getString("enddate", ""))
            val drivers = view<Spinner>(R.id.selectDriver_text).adapter
            val names = JSONArray(pref.getString("drivers", ""))
            // The driver spinner lists the stored JSON array of names in the same order.
            assertEquals((0 until names.length()).map { names.getString(it) }, (0 until drivers.count).map { drivers.getItem(it) })
            if (kind.form == travellogform::class.java) {
                val points = view<Spinner>(R.id.selectDatapoint_text).adapter
                assertEquals(app.resources.getStringArray(R.array.datapoints_esp).toList(), (0 until points.count).map { points.getItem(it) })
            }
            tap(R.id.submit)
            assertTrue(kind.report.isInstance(shown()))
            assertEquals(kind.reportTag, tag())
            // Untouched spinners submit their first rows.
            assertEquals("Juan Perez", pref.getString("driver", ""))
            if (kind.form == travellogform::class.java) assertEquals("TODO", pref.getString("datapoint", ""))
        }
    }

    @Test
    fun reportScreensPostTheirPayloadAndTheServerListsTheDriversRecords() {
        login("1")
        // Both languages are run to show the payload dates stay month first, although language 1
        // displays them day first.
        for (language in listOf("1", "0")) {
            pref.edit().putString("language", language).commit()
            for (kind in reportKinds) {
                fillAndSubmit(kind)
                val web = view<WebView>(R.id.webView)
                assertTrue(shadowOf(web).webViewClient is WebViewClt)
                assertTrue(shadowOf(web).webChromeClient is WebChromeClt)
                // Only the travel log adds a datapoint field, placed after enddate.
                val datapoint = if (kind.form == travellogform::class.java) "###datapoint::IGNITION" else ""
                val (url, body) = posted()!!
                // The URL is the stored server with the operation appended as the path.
                assertEquals(pref.getString("currentServer", "") + "/" + kind.operation, url)
                // Fields are name::value pairs joined by ###, and the driver name is sent without
                // its space.
                assertEquals("payload=operation::${kind.operation}###driver::MariaLopez###startdate::12/02/2026" +
                        "###enddate::12/03/2026$datapoint###authcode::${AppRun.session().getAuthcode()}", body)
                val page = postToServer(url, body)
                // Passing the page as the message makes a failure print it.
                assertTrue(page, page.contains("Driver: Maria Lopez") && page.contains(kind.marker))
                // The page must hold nothing from the day before the range and, for the
                // ignition-only travel log, no moving points.
                assertFalse(page, page.contains("12/01/2026") || datapoint != "" && page.contains("Moving"))
                // Back from a report returns to its form.
                tap(R.id.back)
                assertTrue(kind.form.isInstance(shown()))
                assertEquals(kind.formTag, tag())
            }
        }
    }

    @Test
    fun webClientsHandLinksToAnotherAppToastErrorsAndPassProgressOn() {
        login("1")
        fillAndSubmit(reportKinds[0])
        val web = view<WebView>(R.id.webView)
        val link = Uri.parse("https://www.example.com/help")
        // A main-frame request with a user gesture, for a link outside the app.
        val request = object : WebResourceRequest {
            override fun getUrl() = link
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // true means the WebView does not load the link; an ACTION_VIEW intent for the same URI is
        // started instead.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(link, started.data)

        // A failed host lookup must show a toast that starts with the fixed error prefix.
        shadowOf(web).webViewClient.onReceivedError(web, request, object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Got Error!"))

        val activity = Shadow.extract<ProgressKeepingActivity>(home)
        // Page progress is scaled by 100 into the window's progress range: 50 becomes 5000, and
        // 100 becomes 10000.
        for ((page, window) in listOf(50 to 5000, 100 to 10000)) {
            shadowOf(web).webChromeClient.onProgressChanged(web, page)
            assertEquals(window, activity.shownProgress)
        }
    }

    @Test
    fun storedDatesAreReadBackInTheLanguagesOrder() {
        login("1")
        // Language 1 shows day first and language 0 shows month first; %d takes the day, so day 3
        // reads 03 in its slot.
        for ((language, format) in listOf("1" to "0%d/12/2026", "0" to "12/0%d/2026")) {
            pref.edit().putString("language", language).commit()
            for (kind in reportKinds) {
                openForm(kind)
                for ((field, day) in listOf(R.id.startDate_text to 2, R.id.endDate_text to 3)) {
                    pick(field, 2026, 11, day)
                    assertEquals(format.format(day), view<TextView>(field).text.toString())
                    // Picking the same field again must open at the stored date, which shows the
                    // text is parsed back in that language's order.
                    val again = shadowOf(pick(field, 2026, 11, day))
                    assertEquals(listOf(2026, 11, day), listOf(again.year, again.monthOfYear, again.dayOfMonth))
                }
            }
        }
    }

    @Test
    fun formsWithoutDriversWarnThenSubmitNoDriver() {
        login("1")
        // With an empty drivers value, each form shows a data sync warning as it opens.
        pref.edit().putString("drivers", "").commit()
        for (kind in reportKinds) {
            openForm(kind)
            val sync = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
            assertEquals(app.getString(R.string.data_sync_issue_esp), sync.title.toString())
            assertEquals(app.getString(R.string.re_login_and_try_again_esp), sync.message.toString())
            // Clearing the end date makes submit refuse and name the missing field.
            view<TextView>(R.id.endDate_text).text = ""
            tap(R.id.submit)
            val fill = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
            // trim drops any whitespace around the message before the comparison.
            assertEquals(app.getString(R.string.please_fill_values_esp) + ": \n\n" + app.getString(R.string.end_date_esp), fill.trim())
            assertTrue(kind.form.isInstance(shown()))
            // With the date filled again, submit opens the report with no driver.
            view<TextView>(R.id.endDate_text).text = view<TextView>(R.id.startDate_text).text
            tap(R.id.submit)
            assertTrue(kind.report.isInstance(shown()))
            // A null default tells a missing key apart from the empty driver that is expected to
            // be stored.
            assertEquals("", pref.getString("driver", null))
        }
    }

    @Test
    fun spinnersReportingNoSelectedViewStillSetTheirValues() {
        System.clearProperty("robolectric.useRealSpinnerSelection") // the listener gets no view, as after a state restore
        login("1")
        for (kind in reportKinds) {
            openForm(kind)
            // Row 2 must still be stored even though the listener receives no view.
            view<Spinner>(R.id.selectDriver_text).setSelection(2)
            if (kind.form == travellogform::class.java) view<Spinner>(R.id.selectDatapoint_text).setSelection(3)
            tap(R.id.submit)
            assertEquals("Carlos Ruiz", pref.getString("driver", ""))
        }
    }

    @Test
    fun serverNotInTheListToastsAndRestartsAtSplash() {
        login("1")
        // For a server outside the allowed list, submit shows a toast and restarts at the splash
        // screen in a new, cleared task, posting nothing.
        pref.edit().putString("currentServer", "http://reports.example.com").commit()
        for (kind in reportKinds) {
            // Reset so each kind's toast is checked on its own.
            ShadowToast.reset()
            fillAndSubmit(kind)
            assertEquals(app.getString(R.string.server_connection_issue_esp), ShadowToast.getTextOfLatestToast())
            val next = shadowOf(app).nextStartedActivity
            assertEquals(SplashScreen::class.java.name, next.component!!.className)
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
            assertNull(posted())
        }
    }
}
