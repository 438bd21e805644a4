/*
 * Runs the track-history flow under Robolectric. A home activity with drivers comes from AppRun,
 * the menu opens trackhistoryform, and submit fills the form through real date pickers and
 * spinners. The resulting trackhistory_clustering screen is then awaited until its markers and
 * single polyline appear. An interceptor on the shared SplashScreen.client records the decoded
 * fields of each /trackhistory request and can replace the reply with an HTML page. This lets
 * tests compare both what was sent and what was drawn against the server's driver tracks. @Before
 * installs the interceptor and the real-spinner property, and @After removes both.
 */
package com.garvidex.matrackgpsspanish

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.garvidex.matrackgpsspanish.activity.HomeActivity
import com.garvidex.matrackgpsspanish.activity.SplashScreen
import com.garvidex.matrackgpsspanish.fragment.HideInfoWindowClickListener
import com.garvidex.matrackgpsspanish.fragment.trackhistory_clustering
import com.garvidex.matrackgpsspanish.fragment.trackhistoryform
import com.garvidex.matrackgpsspanish.util.MyItem
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.squareup.okhttp.Interceptor
import com.squareup.okhttp.MediaType
import com.squareup.okhttp.ResponseBody
import okio.Buffer
import org.json.JSONArray
import org.json.JSONException
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import trackingserver.TrackPoint
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import java.util.Date

/** The track history: form → clustered map (MapReadyListener and its listeners) → taps, map types. */
@RunWith(RobolectricTestRunner::class)
class TrackHistoryTest {

    /**
     * Each driver's track in the server's first account is the reference the drawn points are
     * checked against.
     */
    private val server = AppRun.server()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The list is synchronized because the interceptor adds to it on the thread running the call,
     * while the test thread reads its size and entries.
     */
    private val requests: MutableList<Map<String, String>> = Collections.synchronizedList(ArrayList())
    /**
     * Volatile, so a change made on the test thread is seen by the interceptor on the request
     * thread.
     */
    @Volatile private var garble = false

    /** Records each track-history request's fields; with garble set, the reply comes back unreadable. */
    private val recorder = Interceptor { chain ->
        val request = chain.request()
        // Requests to any other path pass through unrecorded.
        if (!request.urlString().endsWith("/trackhistory")) return@Interceptor chain.proceed(request)
        // The body is a single payload= form field. After URL-decoding, fields are joined by ###
        // and each is name::value. For example,
        // payload=operation%3A%3Atrackhistory%23%23%23driver%3A%3AMariaLopez decodes to
        // operation::trackhistory###driver::MariaLopez and is recorded as {operation=trackhistory,
        // driver=MariaLopez}. With a repeated name, the last value wins.
        val body = URLDecoder.decode(Buffer().also { request.body().writeTo(it) }.readUtf8().removePrefix("payload="), "UTF-8")
        requests.add(body.split("###").associate { it.substringBefore("::") to it.substringAfter("::") })
        // The real reply is still fetched before garbling, so the server handles every request
        // either way.
        val reply = chain.proceed(request)
        // Only the body is swapped, so the status and headers stay the server's and the app
        // receives content it cannot parse.
        if (!garble) reply else reply.newBuilder().body(ResponseBody.create(MediaType.parse("text/html"), "<html>Bad gateway</html>")).build()
    }

    @Before
    fun record() {
        // Spinners select as on a device: after layout, with the selected item's view.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        // A fixed address gives the point window's Localización line a known value.
        FedGeocoder.addressLine = "Av. Reforma 222"
        // Added before each test and removed after it, because client is shared across tests.
        SplashScreen.client!!.interceptors().add(recorder)
    }

    @After
    fun stopRecording() {
        System.clearProperty("robolectric.useRealSpinnerSelection")
        SplashScreen.client!!.interceptors().remove(recorder)
    }

    /**
     * Runs everything queued on the paused main looper. Clicks and dialogs post work that only
     * happens on idle.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Language "1" is the Spanish setting, matching the _esp strings asserted throughout.
     */
    private fun home(language: String = "1"): HomeActivity = AppRun.homeWithDrivers(language)

    private fun screen(activity: HomeActivity) = activity.supportFragmentManager.findFragmentById(R.id.frame)!!

    /** Menu → track history form. */
    private fun form(activity: HomeActivity): View {
        // The item with id 1 leads to trackhistoryform, as the cast below asserts.
        activity.onOptionsItemSelected(RoboMenuItem(1))
        idle()
        return (screen(activity) as trackhistoryform).view!!
    }

    private fun pickDate(field: View, year: Int, month: Int, day: Int) {
        field.performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months are zero-based, so the 1-based month is shifted here.
        picker.updateDate(year, month - 1, day)
        // Pressing the positive button fires the dialog's date listener. idle lets the field
        // update.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Fills the form (dates as month, day) and submits it; returns the map screen. */
    private fun submit(activity: HomeActivity, driver: Int = 0, datapoint: Int = 0, from: Int = 1, to: Int = 3, month: Int = 12): trackhistory_clustering {
        val form = form(activity)
        pickDate(form.findViewById(R.id.startDate_text), 2026, month, from)
        pickDate(form.findViewById(R.id.endDate_text), 2026, month, to)
        form.findViewById<Spinner>(R.id.selectDriver_text).setSelection(driver)
        form.findViewById<Spinner>(R.id.selectDatapoint_text).setSelection(datapoint)
        // Lets the spinners' selection callbacks run before submit reads the choices.
        idle()
        form.findViewById<View>(R.id.submit).performClick()
        idle()
        return screen(activity) as trackhistory_clustering
    }

    private fun loaded(map: trackhistory_clustering, points: Int): GoogleMap {
        // googleMap is null until the map is ready. The wait needs both the expected marker count
        // and exactly one polyline.
        AppRun.waitFor("$points points drawn") { map.googleMap?.run { markers.size == points && polylines.size == 1 } == true }
        return map.googleMap!!
    }

    /**
     * Joins title and message with a space, so a check can match text in either.
     */
    private fun dialogText() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).run { "$title $message" }

    /**
     * Indexed like the driver spinner: driver = 1 sends MariaLopez and is checked against
     * track(1).
     */
    private fun track(driver: Int) = server.accounts[0].drivers[driver].track

    @Test
    fun formStartsTodayListsChoicesAndSubmitsToMap() {
        val activity = home()
        var form = form(activity)
        val today = SimpleDateFormat("dd/MM/yyyy").format(Date())
        val (start, end) = listOf(R.id.startDate_text, R.id.endDate_text).map { form.findViewById<TextView>(it) }
        assertEquals(listOf(today, today), listOf(start.text.toString(), end.text.toString()))
        // Reads every adapter item of a spinner, in order.
        val choices = { id: Int -> form.findViewById<Spinner>(id).adapter.run { (0 until count).map { getItem(it) } } }
        assertEquals(app.resources.getStringArray(R.array.datapoints_esp).toList(), choices(R.id.selectDatapoint_text))
        assertEquals(listOf("Juan Perez", "Maria Lopez", "Carlos Ruiz"), choices(R.id.selectDriver_text))

        // The picker opens on the field's date and cannot go past today.
        start.performClick()
        val picker = (ShadowDialog.getLatestDialog() as DatePickerDialog).datePicker
        // month is zero-based, hence the +1. The format matches the field's dd/MM/yyyy.
        assertEquals(today, "%02d/%02d/%d".format(picker.dayOfMonth, picker.month + 1, picker.year))
        // maxDate falls within the minute up to now, so it was taken from the current time when
        // the picker opened.
        assertTrue(picker.maxDate <= System.currentTimeMillis() && picker.maxDate > System.currentTimeMillis() - 60000)
        ShadowDialog.getLatestDialog().dismiss()

        // An emptied date field is named in the please-fill dialog and nothing is opened.
        pickDate(start, 2026, 12, 1)
        assertEquals("01/12/2026", start.text.toString())
        // Setting the text directly empties the field without the picker.
        end.text = ""
        form.findViewById<View>(R.id.submit).performClick()
        idle()
        val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        // The message starts with the please-fill text and names only the missing end date.
        assertTrue(message, message.startsWith(app.getString(R.string.please_fill_values_esp)) && message.contains(app.getString(R.string.end_date_esp)))
        assertFalse(message.contains(app.getString(R.string.start_date_esp)))
        assertTrue(screen(activity) is trackhistoryform)

        // Submit saves the choices and opens the map.
        loaded(submit(activity, driver = 1, datapoint = 2), track(1).count { it.speed == 0.0 })
        // Preferences keep the form's display values. The name keeps its space and the dates stay
        // dd/MM/yyyy, whereas the request carries MariaLopez and 12/01/2026.
        assertEquals(listOf("Maria Lopez", "PARADAS UNICAMENTE", "01/12/2026", "03/12/2026"),
                listOf("driver", "datapoint", "startdate", "enddate").map { AppRun.pref().getString(it, "") })

        // Spinners that report their selection without a view, as after a state restore, still set it.
        System.clearProperty("robolectric.useRealSpinnerSelection")
        submit(activity, driver = 2, datapoint = 1)
        assertEquals(listOf("Carlos Ruiz", "MOVIMIENTOS UNICAMENTE"), listOf("driver", "datapoint").map { AppRun.pref().getString(it, "") })

        // With no drivers saved the form asks to log in again.
        AppRun.pref().edit().remove("drivers").commit()
        form = form(activity)
        // The expected text is compared through dialogText, which joins title and message with one
        // space.
        assertEquals(app.getString(R.string.data_sync_issue_esp) + " " + app.getString(R.string.re_login_and_try_again_esp), dialogText())
        assertEquals(0, form.findViewById<Spinner>(R.id.selectDriver_text).count)
        // Submitting anyway asks the map for no driver.
        form.findViewById<View>(R.id.submit).performClick()
        idle()
        // This is the third recorded request: two from the earlier submits plus this one.
        AppRun.waitFor("the request without a driver") { requests.size == 3 }
        // The driver field is sent empty rather than left out.
        assertEquals("", requests.last()["driver"])
    }

    @Test
    fun mapRequestsTrackThenClustersLinesAndFitsItsPoints() {
        val activity = home()
        // driver = 1 with data point ALL, so every point of the second driver's track is expected.
        val map = loaded(submit(activity, driver = 1), track(1).size)
        // A readable reply raises no sync-issue dialog.
        assertFalse(dialogText().contains(app.getString(R.string.data_sync_issue_esp)))
        // Driver names are sent without spaces and dates as MM/dd/yyyy, e.g. the form's 01/12/2026
        // becomes 12/01/2026.
        assertEquals(mapOf("operation" to "trackhistory", "driver" to "MariaLopez", "startdate" to "12/01/2026",
                "enddate" to "12/03/2026", "datapoint" to "ALL", "authcode" to AppRun.session().getAuthcode()), requests.single())
        val points = track(1).map { LatLng(it.lat, it.lng) }
        // Markers are compared as a set and rotations are sorted, so only the polyline is checked
        // in track order.
        assertEquals(points.toSet(), map.markers.map { it.position }.toSet())
        assertEquals(points, map.polylines.single().points)
        // Each marker is rotated by its point's heading.
        assertEquals(track(1).map { it.heading.toFloat() }.sorted(), map.markers.map { it.rotation }.sorted())
        val view = map.projection.visibleRegion.latLngBounds
        // The camera fits all points and is zoomed in past 10.
        assertTrue(points.all { view.contains(it) } && map.cameraPosition.zoom > 10)

        // No points in the range: the no-data dialog.
        submit(activity, month = 11)
        // Checking requests.size as well stops a dialog from an earlier submit from satisfying the
        // wait.
        AppRun.waitFor("the no-data dialog") { requests.size == 2 && dialogText().contains(app.getString(R.string.no_data_available_esp)) }

        // An unreadable reply: the sync-issue dialog.
        garble = true
        // With garble on, the request still goes out but the app receives the HTML page.
        submit(activity)
        AppRun.waitFor("the sync-issue dialog") { requests.size == 3 && dialogText().contains(app.getString(R.string.data_sync_issue_esp)) }
    }

    @Test
    fun tapsOpenClusterAndPointWindowsThatBlockBackUntilClosed() {
        val activity = home()
        val fragment = submit(activity)
        val map = loaded(fragment, track(0).size)
        val manager = fragment.mClusterManager!!
        // mRenderer is held on trackhistory_clustering. The cast gives access to getMarker for an
        // item.
        val renderer = trackhistory_clustering.mRenderer as DefaultClusterRenderer<MyItem>

        // A point tap centres the point and opens its window.
        val overview = map.cameraPosition
        // The item with index 1, whose window text is asserted below.
        val item = manager.algorithm.items.single { it.index == 1 }
        map.performMarkerClick(renderer.getMarker(item))
        AppRun.waitFor("the point's window") { map.shownInfoWindow != null }
        // The tapped item becomes trackhistoryform.clickedMarker.
        assertSame(item, trackhistoryform.clickedMarker)
        // Within 1 metre of the camera target, so the tap centred the point.
        assertEquals(0.0, SphericalUtil.computeDistanceBetween(item.position, map.cameraPosition.target), 1.0)
        // visibleText lists the window's shown texts in order. The last one is the FedGeocoder
        // address set in @Before.
        assertEquals("12/01/2026   07:20 AM|Velocidad: 28km/h|Dirección: 315|Evento: Moving|Voltaje: 100%|" +
                "Kilometraje: 12006.2 km|Combustible: 58.6 litros|Localización: Av. Reforma 222", AppRun.visibleText(map.shownInfoWindow).joinToString("|"))

        // Back is refused while it is open; a map tap closes it and puts the camera back.
        val back = activity.findViewById<View>(R.id.back)
        back.performClick()
        idle()
        assertEquals(app.getString(R.string.close_infowindow_before_navigating_esp), ShadowToast.getTextOfLatestToast())
        // The toast and the unchanged screen show that back was refused.
        assertSame(fragment, screen(activity))
        map.performMapClick(LatLng(0.0, 0.0))
        assertNull(map.shownInfoWindow)
        // Closing the window returns the camera to where it was before the tap.
        assertEquals(overview.target, map.cameraPosition.target)

        // So does its close icon.
        map.performMarkerClick(renderer.getMarker(item))
        AppRun.waitFor("the point's window") { map.shownInfoWindow != null }
        map.shownInfoWindow.findViewById<View>(R.id.tv_close).performClick()
        // The close icon also clears the open-window flag.
        assertFalse(trackhistory_clustering.isInfoWindowOpen())

        // A cluster (over 50 points together) shows its count and fits its points.
        val far = (0 until 51).map { MyItem(LatLng(20.0 + it * 1e-4, -100.0), 100 + it, 20.0, -100.0, null, null, null, null, null, null, null, null, null) }
        manager.addItems(far)
        // At zoom 10 the renderer can draw the tight group as a single cluster marker.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(20.0, -100.0), 10f))
        AppRun.waitFor("the cluster marker") { manager.clusterMarkerCollection.markers.size == 1 }
        map.performMarkerClick(manager.clusterMarkerCollection.markers.single())
        // The cluster tap toasts its item count as "<n> points".
        AppRun.waitFor("the cluster's count") { ShadowToast.getTextOfLatestToast() == "51 points" }
        AppRun.waitFor("the camera on the cluster") { far.all { map.projection.visibleRegion.latLngBounds.contains(it.position) } }

        // The hide-window button with the clicked point inside a cluster does nothing.
        trackhistory_clustering.clickedMarker = far[0]
        // Must return without error. Nothing else is asserted for this call.
        HideInfoWindowClickListener.onClick(back)

        // Once closed, back returns to the form.
        back.performClick()
        idle()
        assertTrue(screen(activity) is trackhistoryform)
    }

    @Test
    fun mapTypeButtonsSwitchMarkAndAreRestoredNextVisit() {
        val activity = home()
        var map = loaded(submit(activity), track(0).size)
        // The buttons are looked up again on every use, so the second visit reads the buttons of
        // the new map screen.
        val buttons = { listOf(R.id.rb_normal, R.id.rb_satellite, R.id.rb_hybrid).map { activity.findViewById<View>(it) } }
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.mapType)
        val types = listOf(GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_HYBRID)
        // The press order is satellite, hybrid, normal, satellite, ending on satellite, which the
        // second visit must restore.
        for (pressed in listOf(1, 2, 0, 1)) {
            // A single ACTION_DOWN is enough: the buttons react to the touch-down itself.
            buttons()[pressed].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
            assertEquals(types[pressed], map.mapType)
            // Exactly the pressed button is selected.
            assertEquals(types.indices.map { it == pressed }, buttons().map { it.isSelected })
            // The choice is saved under mapSelect by its English name.
            assertEquals(listOf("Normal", "Satellite", "Hybrid")[pressed], AppRun.pref().getString("mapSelect", ""))
        }
        activity.findViewById<View>(R.id.back).performClick()
        idle()
        map = loaded(submit(activity), track(0).size)
        // Restored from mapSelect, which held "Satellite" after the last press.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.mapType)
        assertEquals(listOf(false, true, false), buttons().map { it.isSelected })
    }

    @Test
    fun dataPointsAndDatesReachServerInItsTermsInBothLanguages() {
        // Starts in language "0". The loop then sets the language through preferences for each
        // round.
        val activity = home("0")
        val sent = listOf("ALL", "MOVEMENT", "STOPSONLY", "IGNITION")
        // Parallel to sent. Each filter gives the points that data point keeps: all, moving (speed
        // above 0), stopped (speed 0) and ignition.
        val kept = listOf<(TrackPoint) -> Boolean>({ true }, { it.speed > 0 }, { it.speed == 0.0 }, { it.isIgnition })
        for (language in listOf("0", "1")) {
            AppRun.pref().edit().putString("language", language).commit()
            for (i in sent.indices) {
                loaded(submit(activity, datapoint = i), track(0).count(kept[i]))
                // The same server terms and MM/dd/yyyy dates are sent whatever the language.
                assertEquals(listOf(sent[i], "12/01/2026", "12/03/2026"), listOf("datapoint", "startdate", "enddate").map { requests.last()[it] })
            }
        }
        // Four data points in each of two languages.
        assertEquals(8, requests.size)
    }

    @Test
    fun onlyPointsOffZeroAreDrawnAndAHeaderAloneIsNoData() {
        val activity = home()
        // November gives an empty first reply, after which plotPoints can be fed directly.
        val fragment = submit(activity, month = 11)
        AppRun.waitFor("the no-data dialog") { requests.size == 1 && dialogText().contains(app.getString(R.string.no_data_available_esp)) }
        ShadowAlertDialog.reset()
        // A lone first element is a header rather than a point, so this still counts as no data.
        fragment.plotPoints(JSONArray(listOf("{}")).toString())
        assertTrue(dialogText().contains(app.getString(R.string.no_data_available_esp)))

        ShadowAlertDialog.reset()
        // Points with a zero lat or lng, or lat "n/a", are left out. The two kept points are the
        // fifth and sixth elements, and their indexes 3 and 4 count from the first point after the
        // header.
        fragment.plotPoints(JSONArray(listOf("{}", point("0.0", "-99.1"), point("19.4", "0"), point("n/a", "-99.2"),
                point("19.41", "-99.11"), point("19.42", "-99.12"))).toString())
        val map = loaded(fragment, 2)
        assertEquals(listOf(LatLng(19.41, -99.11), LatLng(19.42, -99.12)), map.polylines.single().points)
        assertEquals(setOf(3, 4), fragment.mClusterManager!!.algorithm.items.map { it.index }.toSet())
        // No dialog: skipping those points is not reported.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    /**
     * A complete point record, every value a string. Only lat and lng vary.
     */
    private fun point(lat: String, lng: String) = """{"date":"12/01/2026","time":"7:05","lat":"$lat","lng":"$lng","speed":"0",""" +
            """"directionString":"0","battery":"90","event":"STOPPED","fuel":"50","mileage":"100","eventName":"Stopped"}"""

    @Test
    fun anUnreadablePointIsReportedThePointsAfterItDrawnAndZerosAloneFailNothing() {
        val fragment = submit(home(), month = 11)
        AppRun.waitFor("the no-data dialog") { requests.size == 1 && dialogText().contains(app.getString(R.string.no_data_available_esp)) }
        // The third element has only a lat. It raises the sync-issue dialog, yet the point after
        // it is still drawn.
        fragment.plotPoints(JSONArray(listOf("{}", point("19.41", "-99.11"), """{"lat":"19.4"}""", point("19.42", "-99.12"))).toString())
        assertTrue(dialogText().contains(app.getString(R.string.data_sync_issue_esp)))
        val map = loaded(fragment, 2)
        assertEquals(listOf(LatLng(19.41, -99.11), LatLng(19.42, -99.12)), map.polylines.single().points)

        // Points all at zero: an empty line and no failure in the background.
        val failures = CopyOnWriteArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Collects exceptions from other threads instead of letting them go unseen, so the
        // assertion below can report them.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> failures.add(e) }
        try {
            fragment.plotPoints(JSONArray(listOf("{}", point("0.0", "0.0"))).toString())
            // The all-zero input still adds a second, empty polyline.
            AppRun.waitFor("the empty line") { map.polylines.size == 2 }
        } finally {
            // Restored in finally so later tests keep the original handler.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(listOf<Throwable>(), failures)
    }

    @Test
    fun itemReaderReadsEachPointAtItsIndex() {
        val read = { json: String -> MyItemReader().read(json.byteInputStream()) }
        // lat and lng may be numbers or numeric strings, and a null snippet is read as null.
        val items = read("""[{"lat":19.4,"lng":-99.1,"title":"a","snippet":null},{"lat":"20.5","lng":-98}]""")
        // Indexes follow array position, starting at 0.
        assertEquals(listOf(0, 1), items.map { it.index })
        assertEquals(listOf(LatLng(19.4, -99.1), LatLng(20.5, -98.0)), items.map { it.position })
        assertTrue(items.all { it.title == null && it.snippet == null && it.date == null })
        assertTrue(read("[]").isEmpty())
        // A missing lng, a non-numeric lat, or an object in place of an array each fail with
        // JSONException.
        for (bad in listOf("""[{"lat":1}]""", """[{"lat":"x","lng":2}]""", "{}")) {
            assertTrue(bad, runCatching { read(bad) }.exceptionOrNull() is JSONException)
        }
    }
}
