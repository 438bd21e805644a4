/*
 * Drives the app's start and login under Robolectric against the test server that AppRun provides.
 * Tests launch the splash screen, follow the intent it hands on, and check what ends up in
 * preferences, the session, dialogs, toasts and the two cookie stores. The server's authcodes and
 * sessions maps record what it issued, so the assertions compare the app's stored state against
 * them. One test swaps the AsyncTask executor, and the @After method puts the pool executor back
 * before the next test runs.
 */
package com.garvidex.matrackgpsspanish

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Looper
import android.webkit.CookieManager
import android.widget.TextView
import com.garvidex.matrackgpsspanish.AppRun.EMAIL
import com.garvidex.matrackgpsspanish.AppRun.PASSWORD
import com.garvidex.matrackgpsspanish.activity.HomeActivity
import com.garvidex.matrackgpsspanish.activity.MainActivity
import com.garvidex.matrackgpsspanish.activity.SplashScreen
import com.garvidex.matrackgpsspanish.fragment.home
import com.squareup.okhttp.Interceptor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class StartLoginTest {

    /**
     * The authcodes map goes from an issued authcode to the account email. Together with sessions,
     * it is what the login tests check the app's stored values against.
     */
    private val server = AppRun.server()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun restoreExecutor() {
        // This runs after every test, so the counting inline executor installed by
        // emptyFieldOrInvalidEmailIsToastedAndNotPosted never carries into later tests.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    @Test
    fun startProbesServerAndOpensLoginThenSpeaksSpanish() {
        // App switched logging off and opened the database.
        val logPrefs = app.getSharedPreferences(App.PREFS_NAME, 0)
        assertTrue(logPrefs.contains("logEnabled"))
        // The default here is true, so this can only pass if the app actually stored false under
        // the key.
        assertFalse(logPrefs.getBoolean("logEnabled", true))
        // A fresh install has no saved session, which is why the splash must hand on to
        // MainActivity below.
        assertFalse(AppRun.session().checkFlag())

        // startFromLauncher returns the splash activity and the intent it started next. Where that
        // intent points depends on whether a session is saved (compare
        // savedSessionSkipsLoginScreen).
        val (splash, next) = AppRun.startFromLauncher()
        assertTrue(splash is SplashScreen)
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // Both flags together clear the existing task before the login screen starts, so the
        // splash is not left behind it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        val urls = app.resources.getStringArray(R.array.url)
        // With the test server reachable, the probe stores the first url entry as the current
        // server.
        assertEquals(urls[0], AppRun.pref().getString("currentServer", ""))
        // Language "1" selects the _esp strings, which the second launch confirms through the
        // please-wait text.
        assertEquals("1", AppRun.pref().getString("language", "0"))

        // From then on the app starts in Spanish.
        val again = AppRun.startFromLauncher().first
        assertEquals(app.getString(R.string.please_wait_esp), again.findViewById<TextView>(R.id.please_wait).text.toString())
    }

    @Test
    fun unreachableServerIsToastedAndProbeGoesOn() {
        val splash = AppRun.startFromLauncher().first as SplashScreen
        ShadowToast.reset()
        var up: Boolean? = null
        // The probe runs off the main thread; a TCP connect to the broadcast address fails at once.
        val probe = Thread { up = splash.checkServer("http://255.255.255.255") }
        probe.start()
        probe.join()
        // up is written on the probe thread. join() makes that write visible here, and false means
        // checkServer found the host unreachable.
        assertEquals(false, up)
        // The toast only shows up once the paused main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.internet_connectivity_check_esp), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loginStoresSessionAndOpensMap() {
        val homeActivity = AppRun.loginToHome()
        val session = AppRun.session()
        assertTrue(session.checkFlag())
        assertEquals(EMAIL, session.getClient())
        assertEquals(PASSWORD, session.getPasscode())
        // This ties the stored authcode to one the server really issued for EMAIL, not just any
        // non-empty value.
        assertEquals(EMAIL, server.authcodes[session.getAuthcode()])
        // Permissions are stored as strings, not booleans.
        assertEquals("true", session.gettrackpermission())
        assertEquals("true", session.getreportpermission())
        assertTrue(homeActivity.supportFragmentManager.findFragmentById(R.id.frame) is home)
    }

    @Test
    fun refusedLoginShowsDialogAndStoresNothing() {
        // The login screen is launched from the intent the splash handed on, so the flow matches a
        // real start.
        val main = AppRun.launch<MainActivity>(AppRun.startFromLauncher().second)
        AppRun.typeLogin(main, EMAIL, "wrong")
        // The refusal arrives after background work, so the dialog is waited for instead of
        // asserted at once.
        AppRun.waitFor("the refusal dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(app.getString(R.string.authentication_error_esp), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertFalse(AppRun.session().checkFlag())
        // The session returns an empty authcode, not null, when none has been stored.
        assertEquals("", AppRun.session().getAuthcode())
        // No activity was started, so a refused login leaves the user on the login screen.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun failedLoginPostIsNotTakenForTheLastReply() {
        val main = AppRun.launch<MainActivity>(AppRun.startFromLauncher().second)
        AppRun.typeLogin(main, EMAIL, PASSWORD)
        // The first login must succeed so that an earlier reply exists for the failing one to be
        // mistaken for.
        AppRun.waitFor("the login to open the map") { shadowOf(app).nextStartedActivity != null }
        // Once added, this interceptor makes every call through the shared client fail before it
        // reaches the server.
        val down = Interceptor { throw IOException("network down") }
        SplashScreen.client!!.interceptors().add(down)
        try {
            // Another account's login meets a network failure: refused, the earlier reply is not reused.
            AppRun.typeLogin(main, "ops@example.com", "secret2")
            AppRun.waitFor("the refusal dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
            assertNull(shadowOf(app).nextStartedActivity)
            // The saved session still names the first account, because the failed login overwrote
            // nothing.
            assertEquals(EMAIL, AppRun.session().getClient())
            // With the session saved, the start still opens the map when its login post fails.
            assertEquals(HomeActivity::class.java.name, AppRun.startFromLauncher().second.component!!.className)
        } finally {
            // The interceptor is removed in finally because client lives on SplashScreen and is
            // shared with every later test.
            SplashScreen.client!!.interceptors().remove(down)
        }
    }

    @Test
    fun emptyFieldOrInvalidEmailIsToastedAndNotPosted() {
        val main = AppRun.launch<MainActivity>(AppRun.startFromLauncher().second)
        // Counts each AsyncTask handed to the executor. Running them inline keeps the test
        // synchronous.
        val tasks = AtomicInteger()
        ShadowPausedAsyncTask.overrideExecutor(Executor { tasks.incrementAndGet(); it.run() })
        // Three invalid cases: an empty password, an empty email, and an email with no @.
        for ((email, password) in listOf(EMAIL to "", "" to PASSWORD, "fleet.example.com" to PASSWORD)) {
            ShadowToast.reset()
            AppRun.typeLogin(main, email, password)
            assertEquals(app.getString(R.string.enter_valid_data_for_fields_esp), ShadowToast.getTextOfLatestToast())
        }
        // Zero tasks shows that validation rejected each case before any background work started.
        // The empty authcodes map shows that nothing reached the server.
        assertEquals(0, tasks.get())
        assertTrue(server.authcodes.isEmpty())
    }

    @Test
    fun savedSessionSkipsLoginScreen() {
        AppRun.loginToHome()
        // With a session stored by the login, the splash hands on to HomeActivity and skips the
        // login screen.
        val (_, next) = AppRun.startFromLauncher()
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun sessionCookieReachesWebViewCookieStore() {
        AppRun.loginToHome()
        val url = AppRun.pref().getString("currentServer", "")!!
        val cookie = CookieManager.getInstance().getCookie(url)
        // single() also asserts that the login created exactly one server session.
        val sessionId = server.sessions.keys.single()
        // The cookie string is passed as the failure message, so a mismatch shows what WebView's
        // store holds.
        assertTrue(cookie, cookie.contains("JSESSIONID=$sessionId"))
        // The app's own cookie manager must return the same string as WebView's store for the
        // server url.
        assertEquals(cookie, SplashScreen.coreCookieManager.retCookie(url))
    }
}
