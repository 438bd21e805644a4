package com.garvidex.matrackgpsspanish

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garvidex.matrackgpsspanish.activity.HomeActivity
import com.garvidex.matrackgpsspanish.activity.MainActivity
import com.garvidex.matrackgpsspanish.db.DatabaseHelper
import com.garvidex.matrackgpsspanish.fragment.home
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import trackingserver.TrackingServer

/** Drives the app the way its host and a user do: start, wait for its background work, log in. */
object AppRun {

    const val EMAIL = "fleet@example.com"
    const val PASSWORD = "secret1"

    /** The server stand-in, reset; a map timer left running by an earlier test is stopped first. */
    fun server(): TrackingServer {
        // The executor is static on home, so a timer left by an earlier test would keep posting to
        // the new server.
        home.scheduledThreadPoolExecutor?.shutdownNow()
        // Reset so every test starts from the server's initial accounts with nothing recorded.
        return TrackingServer.start(80).also { it.reset() }
    }

    /** Idles the main looper until cond holds; the app's AsyncTasks run on real threads. */
    fun waitFor(what: String, timeoutMs: Long = 20000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idling runs work posted to the main thread, such as onPostExecute. The sleep gives
            // background threads time to progress.
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun launcherIntent(): Intent {
        val context = RuntimeEnvironment.getApplication()
        return context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    }

    /** Starts the manifest's launcher activity and waits for the next activity it starts. */
    fun startFromLauncher(): Pair<Activity, Intent> {
        val intent = launcherIntent()
        // The class is read from the manifest, so runs follow whatever activity the app launches
        // with.
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() takes the activity through create, start and resume.
        val splash = Robolectric.buildActivity(cls, intent).setup().get()
        var next: Intent? = null
        waitFor("the splash screen to move on") {
            // nextStartedActivity consumes the intent it returns, so each wait sees only
            // activities started since the last read.
            next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            next != null
        }
        return Pair(splash, next!!)
    }

    /**
     * Builds the activity named in the intent's component. T must match, or the caller's cast
     * fails.
     */
    fun <T : Activity> launch(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Types the credentials on the login screen and taps the button. */
    fun typeLogin(main: MainActivity, email: String, password: String) {
        // Setting the text directly and calling performClick runs the same listener a tap would.
        main.findViewById<TextView>(R.id.email).text = email
        main.findViewById<TextView>(R.id.password).text = password
        main.findViewById<View>(R.id.login).performClick()
    }

    /** Start → login screen → login with the data file's account → HomeActivity, as a user does. */
    fun loginToHome(): HomeActivity {
        val (_, toLogin) = startFromLauncher()
        val main = launch<MainActivity>(toLogin)
        typeLogin(main, EMAIL, PASSWORD)
        var next: Intent? = null
        waitFor("the login to open HomeActivity") {
            next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            next != null
        }
        return launch(next!!)
    }

    /** Logs in, waits for the map to store its drivers (the forms read them), then speaks language. */
    fun homeWithDrivers(language: String = "1"): HomeActivity {
        val activity = loginToHome()
        // The map stores "drivers" only after its fetch succeeds.
        waitFor("the map to store its drivers") { pref().getString("drivers", "") != "" }
        // Written after login, so only screens built later follow it. "1" makes them use the _esp
        // resources.
        pref().edit().putString("language", language).commit()
        return activity
    }

    fun pref(): android.content.SharedPreferences =
        RuntimeEnvironment.getApplication().getSharedPreferences("DataStore", Context.MODE_PRIVATE)

    fun session(): DatabaseHelper = DatabaseHelper()

    /** The text of every shown TextView below view, in layout order. */
    fun visibleText(view: View): List<String> {
        // A hidden view hides its whole subtree, and blank texts are left out.
        if (view.visibility != View.VISIBLE) return emptyList()
        val out = ArrayList<String>()
        if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) out.addAll(visibleText(view.getChildAt(i)))
        return out
    }
}
