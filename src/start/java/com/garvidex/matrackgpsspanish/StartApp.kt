package com.garvidex.matrackgpsspanish

import android.app.Activity
import android.content.Intent
import com.garvidex.matrackgpsspanish.activity.MainActivity
import com.garvidex.matrackgpsspanish.fragment.home
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start command (README): the host's part only. Starts the tracking server stand-in, launches
 * the manifest's launcher activity under Robolectric, logs in as a user would and lands on the map,
 * printing what each screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        // The server must be up before launch, since the splash and login screens talk to it.
        AppRun.server()
        val (splash, toLogin) = AppRun.startFromLauncher()
        show(splash)
        val login = AppRun.launch<MainActivity>(toLogin)
        show(login)
        println("Logging in as ${AppRun.EMAIL}")
        AppRun.typeLogin(login, AppRun.EMAIL, AppRun.PASSWORD)
        var next: Intent? = null
        // The login reply arrives on a background thread, and the map screen starts only after it.
        AppRun.waitFor("the map screen") {
            next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            next != null
        }
        val map = AppRun.launch<Activity>(next!!)
        // The map draws markers only after its own fetch, so printing waits for at least one.
        AppRun.waitFor("the drivers on the map") { (home.googleMap?.markers?.size ?: 0) > 0 }
        show(map)
        println("Drivers drawn:")
        // home keeps its drivers in static parallel arrays that share the index i.
        for (i in 0 until home.num_drivers) {
            println("  ${home.Name!![i]} at ${home.lat!![i]}, ${home.lng!![i]}, battery ${home.Battery!![i]}, ${home.LastRead!![i]}")
        }
        println("Markers on the map: ${home.googleMap!!.markers.map { it.position }}")
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        AppRun.visibleText(activity.window.decorView).forEach { println("  $it") }
    }
}
