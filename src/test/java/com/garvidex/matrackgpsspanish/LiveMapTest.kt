/*
 * Test support and tests for the home map. FedGeocoder replaces the platform Geocoder with one
 * address line shared by every instance. Feed, installed on SplashScreen.client before each test,
 * records each request as its path plus decoded payload. When reply is set, Feed answers
 * currentlocation itself. The tests log in, wait for the map's markers and then check the camera,
 * the driver panel, refreshes, the timer, error dialogs, menu navigation and battery icons.
 */
package com.garvidex.matrackgpsspanish

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.location.Address
import android.location.Geocoder
import android.net.ConnectivityManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garvidex.matrackgpsspanish.activity.HomeActivity
import com.garvidex.matrackgpsspanish.activity.MainActivity
import com.garvidex.matrackgpsspanish.activity.SplashScreen
import com.garvidex.matrackgpsspanish.fragment.RoadsideAssistance
import com.garvidex.matrackgpsspanish.fragment.help
import com.garvidex.matrackgpsspanish.fragment.home
import com.garvidex.matrackgpsspanish.fragment.instafenceform
import com.garvidex.matrackgpsspanish.fragment.reports
import com.garvidex.matrackgpsspanish.fragment.trackhistoryform
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.squareup.okhttp.Interceptor
import com.squareup.okhttp.MediaType
import com.squareup.okhttp.Protocol
import com.squareup.okhttp.Response
import com.squareup.okhttp.ResponseBody
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.net.URLDecoder
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.RunnableScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * The platform geocoder the map falls back to (registered in robolectric.properties). Robolectric's own
 * ShadowGeocoder keeps its answer per instance, and the app makes a new Geocoder for each lookup.
 */
@Implements(Geocoder::class)
class FedGeocoder {
    /**
     * Static, so every Geocoder the app creates sees the same value; volatile, because it is set
     * on the test thread and read on whichever thread does the lookup.
     */
    companion object {
        @Volatile
        var addressLine: String? = null
    }

    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            listOfNotNull(addressLine?.let { line -> Address(Locale.US).apply { setAddressLine(0, line) } })
}

/** Records what the app posts and, when [reply] is set, answers currentlocation with it instead of the server. */
object Feed : Interceptor {
    /**
     * Appended from OkHttp's threads while the test reads it, hence a copy-on-write list.
     */
    val posts = CopyOnWriteArrayList<String>()
    @Volatile
    var reply: String? = null

    /**
     * Every request passes through here. A currentlocation post is recorded as "/currentlocation
     * operation::currentlocation###authcode::<code>" once the "payload=" prefix is removed and the
     * body is URL-decoded.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val path = request.httpUrl().encodedPath()
        // A request without a body gives "".
        val body = Buffer().also { request.body()?.writeTo(it) }.readUtf8()
        posts.add(path + " " + URLDecoder.decode(body.removePrefix("payload="), "UTF-8"))
        // Read once, so a change made during the call cannot split the check from the answer.
        val canned = reply
        // Only currentlocation is replaced; the login and every other path still reach the server.
        if (canned == null || path != "/currentlocation") return chain.proceed(request)
        // A synthesized 200 JSON response; nothing goes over the network.
        return Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200)
                .body(ResponseBody.create(MediaType.parse("application/json"), canned)).build()
    }
}

@RunWith(RobolectricTestRunner::class)
class LiveMapTest {

    /**
     * A fresh, reset server for each test instance.
     */
    private val server = AppRun.server()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Feed and FedGeocoder are singletons, so their state is cleared here before each test.
     */
    @Before
    fun setUp() {
        Feed.posts.clear()
        Feed.reply = null
        FedGeocoder.addressLine = null
        SplashScreen.client!!.interceptors().add(Feed)
    }

    @After
    fun tearDown() {
        // Without this, each test would add Feed again and requests would pass through it more
        // than once.
        SplashScreen.client!!.interceptors().remove(Feed)
    }

    /**
     * Throws if the frame holds any screen other than home.
     */
    private fun frag(act: HomeActivity) = act.supportFragmentManager.findFragmentById(R.id.frame) as home

    /** The map of the shown home screen, once it has drawn n markers. */
    private fun mapWith(act: HomeActivity, n: Int): GoogleMap {
        var map: GoogleMap? = null
        frag(act).view!!.findViewById<MapView>(R.id.mapView).getMapAsync { map = it }
        AppRun.waitFor("$n markers") { map?.markers?.size == n }
        return map!!
    }

    private fun view(act: HomeActivity, id: Int): View = frag(act).view!!.findViewById(id)
    private fun text(act: HomeActivity, id: Int) = (view(act, id) as TextView).text.toString()
    /**
     * The drawable's resource id, as recorded by the shadow.
     */
    private fun resId(d: Drawable) = shadowOf(d).createdFromResId

    private fun loginAs(email: String, password: String): HomeActivity {
        val main = AppRun.launch<MainActivity>(AppRun.startFromLauncher().second)
        AppRun.typeLogin(main, email, password)
        var next: Intent? = null
        // Captures the intent inside the poll, because nextStartedActivity consumes it.
        AppRun.waitFor("HomeActivity") { shadowOf(app).nextStartedActivity.also { next = it } != null }
        return AppRun.launch(next!!)
    }

    /**
     * Closing first means a fresh tap opens the panel for this marker.
     */
    private fun tapAndWaitForPanel(act: HomeActivity, map: GoogleMap, i: Int) {
        view(act, R.id.tv_close).performClick()
        map.performMarkerClick(map.markers[i])
        AppRun.waitFor("the driver panel") { view(act, R.id.infowindowlayout).visibility == View.VISIBLE }
    }

    /**
     * Builds {"status":"true","data":{"driverdata":[...]}}, the shape the map reads.
     */
    private fun driverReply(drivers: List<Map<String, Any>>) = JSONObject(mapOf("status" to "true",
            "data" to JSONObject(mapOf("driverdata" to JSONArray(drivers.map { JSONObject(it) }))))).toString()

    @Test
    fun mapPostsAuthcodeDrawsEveryDriverFitsCameraAndSavesNames() {
        val act = AppRun.loginToHome()
        val map = mapWith(act, 3)
        val authcode = AppRun.session().getAuthcode()
        // The map posts the authcode stored at login.
        assertTrue(Feed.posts.contains("/currentlocation operation::currentlocation###authcode::$authcode"))
        val drivers = server.accounts.first { it.email == AppRun.EMAIL }.drivers
        // One marker per driver, in the server's order, at each driver's latest position.
        assertEquals(drivers.map { it.latest.lat to it.latest.lng }, map.markers.map { it.position.latitude to it.position.longitude })
        assertTrue(map.markers.all { it.icon.bitmap != null })
        val visible = map.projection.visibleRegion.latLngBounds
        assertTrue(map.markers.all { visible.contains(it.position) })
        // With several drivers the camera fits the bounds of all of them, which here lands below
        // zoom 14.
        assertTrue(map.cameraPosition.zoom < 14f)
        // The names are saved as a JSON array, the list the forms read.
        assertEquals(JSONArray(drivers.map { it.name }).toString(), AppRun.pref().getString("drivers", null))
    }

    @Test
    fun tappedDriverShowsPanelWithAddressThenMapItAndClose() {
        // A fixed clock keeps the "last read" age in the panel the same on every run.
        server.clock = Clock.fixed(Instant.parse("2026-12-06T00:00:00Z"), ZoneOffset.UTC)
        FedGeocoder.addressLine = "Av. Juarez 10, Ciudad de Mexico"
        val act = AppRun.loginToHome()
        val map = mapWith(act, 3)
        tapAndWaitForPanel(act, map, 0) // Juan Perez: 18 mi/h heading 270 (W), last read 12/03 15:15, battery 100
        // The panel lists, in order: the name, speed, direction, event, age, battery, geocoded
        // location and the map-it label.
        assertEquals(listOf("Juan Perez", "Velocidad: 18 km/h", "Dir.: O", "Evento: Moving", "Última lectura: Hace 2 dias ",
                "100%", "Localización: Av. Juarez 10, Ciudad de Mexico", app.getString(R.string.map_it_esp)),
                AppRun.visibleText(view(act, R.id.infowindowlayout)))
        // A battery level of 100 shows the battery7 icon.
        assertEquals(R.drawable.battery7, resId((view(act, R.id.battery_level) as ImageView).drawable))
        // Scrolling is off while the panel is open and comes back on when it closes.
        assertFalse(map.uiSettings.isScrollGesturesEnabled)

        // Map it opens a VIEW intent whose query is the driver's latitude and longitude.
        view(act, R.id.tv_mapit).performClick()
        val mapIt = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, mapIt.action)
        assertEquals("http://maps.google.com/maps?q=19.429,-99.145", mapIt.dataString)

        view(act, R.id.tv_close).performClick()
        assertEquals(View.INVISIBLE, view(act, R.id.infowindowlayout).visibility)
        assertTrue(map.uiSettings.isScrollGesturesEnabled && map.uiSettings.isZoomGesturesEnabled)
    }

    @Test
    fun restartIconAndTimerFetchAgainAndTimerStopsWhenLeft() {
        // Taken before login so the timer's remaining delay can be allowed for the time already
        // spent.
        val start = System.nanoTime()
        val act = AppRun.loginToHome()
        val map = mapWith(act, 3)
        fun fetches() = Feed.posts.count { it.startsWith("/currentlocation") }
        // A redraw counts only when all three markers are new objects and exactly one more
        // currentlocation post was made.
        fun redrawn(what: String, fire: () -> Unit) {
            val before = map.markers
            val posts = fetches()
            fire()
            AppRun.waitFor(what) { map.markers.size == 3 && map.markers[0] !== before[0] }
            assertEquals(posts + 1, fetches())
        }
        redrawn("the restart icon's redraw") { view(act, R.id.restart).performClick() }

        // The timer lives in a static field on home.
        val timer = home.scheduledThreadPoolExecutor!!
        val tick = timer.queue.single() as RunnableScheduledFuture<*>
        val waited = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - start)
        // The single periodic tick is due about 60 s after it was scheduled; for example, after 3
        // s have passed its delay must be between 56 and 60.
        assertTrue(tick.isPeriodic && tick.getDelay(TimeUnit.SECONDS) in 59 - waited..60)
        // The executor runs the timer's task on its own thread; run it as it would, without the wait.
        redrawn("the timer's redraw") { Thread(frag(act).timerTask).apply { start(); join() } }

        // Item 2 shows reports; leaving the map must shut the timer down.
        act.onOptionsItemSelected(RoboMenuItem(2)) // reports
        AppRun.waitFor("the map to be left") { timer.isShutdown }
    }

    @Test
    fun repliesThatAreNotDataShowTheirDialogsAndNoNetworkPostsNothing() {
        val act = AppRun.loginToHome()
        mapWith(act, 3)
        // Sets the canned reply, clears earlier alerts, taps restart and returns the alert that
        // the reply produces.
        fun refreshShows(reply: String?): ShadowAlertDialog {
            Feed.reply = reply
            ShadowAlertDialog.reset()
            view(act, R.id.restart).performClick()
            AppRun.waitFor("a dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
            return shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        }
        // An empty driverdata list gives the no-data message.
        assertEquals(app.getString(R.string.no_data_available_esp), refreshShows(driverReply(emptyList())).message.toString())
        // A reply that is not JSON gives the sync-issue title.
        assertEquals(app.getString(R.string.data_sync_issue_esp), refreshShows("<html>Bad gateway</html>").title.toString())

        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetworkInfo
        // With no active network, restart shows a toast and posts nothing.
        shadowOf(cm).setActiveNetworkInfo(null)
        val posts = Feed.posts.size
        view(act, R.id.restart).performClick()
        assertEquals(app.getString(R.string.internet_connectivity_check_esp), ShadowToast.getTextOfLatestToast())
        // The network is restored before the next refresh.
        shadowOf(cm).setActiveNetworkInfo(network)
        assertEquals(posts, Feed.posts.size)

        server.reset() // the server forgets the authcode: status "false"
        // A null reply lets the server's own answer through.
        val auth = refreshShows(null)
        assertEquals(app.getString(R.string.authentication_error_esp), auth.title.toString())
        // android.R.id.button3 is the dialog's neutral button.
        auth.clickOn(android.R.id.button3)
        AppRun.waitFor("the dialog's OK") { act.isFinishing }
        // OK finishes the map, starts SplashScreen and clears the session flag, so the next launch
        // goes to the login screen.
        assertEquals(SplashScreen::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertFalse(AppRun.session().checkFlag())
        assertEquals(MainActivity::class.java.name, AppRun.startFromLauncher().second.component!!.className)
    }

    @Test
    fun menuShowsEachScreenStoresItsTagBackReturnsToMapAndLabelsFollowLanguage() {
        val act = AppRun.loginToHome()
        val screens = listOf(home::class, trackhistoryform::class, reports::class, instafenceform::class, help::class, RoadsideAssistance::class)
        // onCreateOptionsMenu fills a RoboMenu, with labels in Spanish because the language is
        // "1".
        val menu = RoboMenu(act)
        act.onCreateOptionsMenu(menu)
        assertEquals(listOf(R.string.nav_map_esp, R.string.trackhistory_esp, R.string.nav_reports_esp, R.string.nav_instafence_esp,
                R.string.nav_help_esp, R.string.nav_roadside_esp).map { app.getString(it) }, (0 until menu.size()).map { menu.getItem(it).title.toString() })
        // Each item shows its screen and stores that screen's fragment tag as CURRENT_TAG. Back
        // from any screen other than home returns to home without finishing.
        for (i in screens.indices) {
            act.onOptionsItemSelected(menu.getItem(i))
            AppRun.waitFor("screen $i") { act.supportFragmentManager.findFragmentById(R.id.frame)?.let { screens[i].isInstance(it) } == true }
            val shown = act.supportFragmentManager.findFragmentById(R.id.frame)!!
            assertEquals(shown.tag, AppRun.pref().getString("CURRENT_TAG", null))
            // Item 0 is home itself, where back would finish the activity.
            if (i == 0) continue
            act.onBackPressed()
            AppRun.waitFor("back to the map") { act.supportFragmentManager.findFragmentById(R.id.frame) is home }
            assertEquals(HomeActivity.TAG_HOME, AppRun.pref().getString("CURRENT_TAG", null))
            assertFalse(act.isFinishing)
        }
        // Back on home finishes the activity.
        act.onBackPressed()
        assertTrue(act.isFinishing)

        // After language "0", a new menu is labelled in English.
        AppRun.pref().edit().putString("language", "0").commit()
        val english = RoboMenu(act)
        act.onCreateOptionsMenu(english)
        assertEquals(app.getString(R.string.nav_map), english.getItem(0).title.toString())
        assertEquals(app.getString(R.string.nav_roadside), english.getItem(5).title.toString())
    }

    @Test
    fun batteryBandsPickTheirIconAndTappedMarkersMatchDriversByPosition() {
        // Values on each side of the bands, plus one that is not a number. For example, 16 maps to
        // battery1, 17 to battery2, and "n/a" to battery4, as the bands list below pairs them.
        val levels = listOf("0", "16", "17", "33.9", "34", "50", "51", "67", "68", "84", "85", "96", "97", "100", "n/a")
        val bands = listOf(R.drawable.battery0, R.drawable.battery1, R.drawable.battery2, R.drawable.battery2, R.drawable.battery3,
                R.drawable.battery3, R.drawable.battery4, R.drawable.battery4, R.drawable.battery5, R.drawable.battery5,
                R.drawable.battery6, R.drawable.battery6, R.drawable.battery7, R.drawable.battery7, R.drawable.battery4)
        // Driver i is placed at latitude 19 + i/100, so a marker's position identifies its driver.
        Feed.reply = driverReply(levels.mapIndexed { i, level ->
            mapOf("drivername" to "Driver $i", "lat" to 19.0 + i / 100.0, "long" to -99.0 - i / 100.0, "active" to "5 minutes ago",
                    "batterylevel" to level, "speed" to "0", "direction" to "N", "event" to "Stopped")
        })
        val act = AppRun.loginToHome()
        val map = mapWith(act, levels.size)
        // Markers are tapped in reverse, and each one's driver is found from its position, so the
        // check does not rely on marker order.
        for (m in levels.indices.reversed()) {
            tapAndWaitForPanel(act, map, m)
            // For example, latitude 19.05 gives i = 5.
            val i = Math.round((map.markers[m].position.latitude - 19.0) * 100).toInt()
            assertEquals("Driver $i", text(act, R.id.tv_name))
            assertEquals(levels[i] + "%", text(act, R.id.tv_battery))
            // The level is the failure message, so a wrong band names the level that caused it.
            assertEquals(levels[i], bands[i], resId((view(act, R.id.battery_level) as ImageView).drawable))
        }
    }

    @Test
    fun singleDriverCameraFallsBackToZoom14AtItsPosition() {
        // This account has a single driver, so the camera centres on it at zoom 14 instead of
        // fitting bounds.
        val act = loginAs("ops@example.com", "secret2")
        val map = mapWith(act, 1)
        val only = server.accounts.first { it.email == "ops@example.com" }.drivers.single().latest
        assertEquals(14f, map.cameraPosition.zoom, 0f)
        assertEquals(only.lat, map.cameraPosition.target.latitude, 1e-9)
        assertEquals(only.lng, map.cameraPosition.target.longitude, 1e-9)
    }

    @Test
    fun aReplyBrokenOffAtACoordinateShowsSyncIssueAgainOnTheNextRefresh() {
        val act = loginAs("ops@example.com", "secret2")
        mapWith(act, 1)
        // The driver entry stops at a latitude that cannot be read as a number.
        Feed.reply = driverReply(listOf(mapOf("drivername" to "Ops", "lat" to "n/a")))
        // Both refreshes must show the sync-issue dialog, so the first failure leaves nothing
        // behind that hides the second.
        for (refresh in 1..2) {
            ShadowAlertDialog.reset()
            view(act, R.id.restart).performClick()
            AppRun.waitFor("the sync-issue dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
            assertEquals(app.getString(R.string.data_sync_issue_esp), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        }
    }
}
