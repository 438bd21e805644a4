/*
 * Shows a splash screen while finding a reachable server, then routes the user onward. onCreate
 * sets the wait text and status bar, then starts checkServerTask, whose background loop calls
 * checkServer on the two configured URLs and stores the first that answers in both currentServer
 * and the "DataStore" preferences. Its onPostExecute either opens MainActivity or, when
 * credentialStore.checkFlag() is true, calls getSessionCookie, which posts the stored credentials
 * as JSON to the chosen server's login path before opening HomeActivity. Companion fields hold the
 * activity, context, last response and a lazily built shared OkHttpClient with a cookie handler.
 */
package com.garvidex.matrackgpsspanish.activity

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import com.garvidex.matrackgpsspanish.CustomHttpClient
import com.garvidex.matrackgpsspanish.R
import com.garvidex.matrackgpsspanish.WebkitCookieManagerProxy
import com.garvidex.matrackgpsspanish.db.DatabaseHelper
import com.squareup.okhttp.OkHttpClient

import java.io.IOException
import java.net.CookieHandler
import java.net.CookiePolicy
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MalformedURLException
import java.net.Socket
import java.net.URL
import java.net.UnknownHostException

import org.json.JSONException
import org.json.JSONObject

class SplashScreen : AppCompatActivity() {

    lateinit var pleaseWait: TextView
    internal lateinit var credentialStore: DatabaseHelper
    lateinit var pref: SharedPreferences
    lateinit var editor: SharedPreferences.Editor

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        context = this
        activity = this
        credentialStore = DatabaseHelper()
        // All settings live in the private "DataStore" file: "language" selects between the plain
        // and _esp string resources, and "currentServer" holds the server URL found by the probe
        // loop.
        pref = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE)
        editor = pref.edit()

        pleaseWait = findViewById<TextView>(R.id.please_wait)
        // The read happens before the write below, so the plain string shows only when "language"
        // is missing or "0"; because "1" is then stored, every later launch picks the _esp
        // variants here and wherever this key is read.
        pleaseWait.setText(if (pref.getString("language", "0") == "0") R.string.please_wait else R.string.please_wait_esp)

        editor.putString("language", "1")
        editor.commit()

        // The status-bar colour calls exist only from Lollipop on, hence the runtime check despite
        // the annotation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = activity.getWindow()
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.colorNotification))
        }

        // Probing uses blocking sockets, so it runs in the AsyncTask; onCreate returns at once and
        // navigation happens in the task's onPostExecute.
        checkServerTask().execute()

    }


    inner class checkServerTask : AsyncTask<String, Void, String>() {
        override fun onPreExecute() {

        }

        override fun doInBackground(vararg url: String): String {
            try {
                // urls[1] is read only when urls[0] fails, so the first URL wins whenever both
                // answer; any exception outside checkServer, such as a short array, is caught
                // below and leaves currentServer unchanged.
                val urls = getResources().getStringArray(R.array.url)

                // Keep probing both servers until one of them answers
                while (true) {
                    // Each pass waits at most one five-second connect timeout per server after
                    // name lookup, and with both servers down the loop repeats with no limit,
                    // keeping the splash shown.
                    if (checkServer(urls[0])) {
                        currentServer = urls[0]
                        // commit writes synchronously, which runs off the main thread here;
                        // getSessionCookie later reads this key to build the login URL.
                        editor.putString("currentServer", urls[0])
                        editor.commit()
                        break
                    } else if (checkServer(urls[1])) {
                        currentServer = urls[1]
                        editor.putString("currentServer", urls[1])
                        editor.commit()
                        break
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The returned value is ignored; onPostExecute reads currentServer instead.
            return ""
        }

        override fun onPostExecute(sResponse: String) {
            Log.d(TAG, "CurrentServer " + currentServer);

            // Passing this activity makes getSessionCookie take its getSessionLoadMaps branch,
            // which ends in HomeActivity.
            if (credentialStore.checkFlag() == true) {
                getSessionCookie(this@SplashScreen)
            } else {

                val intent = Intent(this@SplashScreen, MainActivity::class.java)
                // NEW_TASK with CLEAR_TASK empties the current task, so Back from MainActivity
                // cannot return to the splash.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
            }
        }

    }


    fun checkServer(url: String): Boolean {
        try {
            val serverUrl = URL(url)
            val inetAddress = InetAddress.getByName(serverUrl.getHost())
            val socketAddress = InetSocketAddress(inetAddress, 80)
            val socket = Socket()
            val timeoutMs = 5000
            // A completed TCP connect on port 80 within five seconds counts as reachable, whatever
            // the URL's scheme or port; the socket is then closed.
            socket.connect(socketAddress, timeoutMs)
            socket.close()
            return true
        } catch (e: UnknownHostException) {
            e.printStackTrace()
            return false
        } catch (e: MalformedURLException) {
            e.printStackTrace()
            return false
        } catch (e: IOException) {
            e.printStackTrace()
            // This runs on the background thread from the probe loop, so each failed attempt shows
            // its toast on the main thread.
            runOnUiThread { Toast.makeText(getApplicationContext(), if (pref.getString("language", "0") == "0") R.string.internet_connectivity_check else R.string.internet_connectivity_check_esp, Toast.LENGTH_SHORT).show() }
            return false
        }

    }

    fun getSessionCookie(activity_context: Context) {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        // The base comes from the preference written by the probe loop, joined to a login path
        // chosen by the same language key.
        val sessionURL: String = pref.getString("currentServer", "")!! + getString(if (pref.getString("language", "0") == "0") R.string.login_url else R.string.login_url_esp)
        val sessionCreds = JSONObject()


        try {
            // The body becomes an object with "username" and "password" keys, passed to the task
            // as the second parameter after the URL.
            sessionCreds.put("username", credentialStore.getClient().toString())
            sessionCreds.put("password", credentialStore.getPasscode().toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Only a connected active network lets the post start; otherwise the toast is shown and
        // MainActivity opens instead.
        if (activeNetwork != null && activeNetwork.isConnected) {
            // Reference comparison: this activity selects getSessionLoadMaps, which navigates
            // afterwards, while any other context selects validateUserTask, which only stores and
            // logs the reply.
            if (activity_context == this) {
                getSessionLoadMaps().execute(sessionURL, sessionCreds.toString())
            } else {
                validateUserTask().execute(sessionURL, sessionCreds.toString())
            }
        } else {
            Toast.makeText(activity_context.getApplicationContext(), if (pref.getString("language", "0") == "0") R.string.internet_connectivity_check else R.string.internet_connectivity_check_esp, Toast.LENGTH_SHORT).show()
            val intent = Intent(activity_context, MainActivity::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        }
    }

    inner class validateUserTask : AsyncTask<String, Void, String>() {

        /**
         * url[0] is the login URL and url[1] the JSON body.
         */
        override fun doInBackground(vararg url: String): String? {
            var result: String? = null
            try {
                // A failed post throws, which the empty catch swallows, so the task passes null
                // to onPostExecute.
                response = CustomHttpClient.executeHttpPost(url[0], url[1])!!
                result = response
            } catch (ex: Exception) {
            }

            return result
        }

        override fun onPostExecute(result: String?) {
            // The shared response field is overwritten on the main thread with the reply, or with
            // null after a failed post.
            response = result
            Log.d(TAG, "Enable_login response: " + response)
        }
    }

    inner class getSessionLoadMaps : AsyncTask<String, Void, String>() {

        override fun doInBackground(vararg url: String): String? {
            var result: String? = null
            try {
                // As in validateUserTask, a failed post throws into the empty catch and the task
                // passes null onward.
                response = CustomHttpClient.executeHttpPost(url[0], url[1])!!
                result = response
            } catch (ex: Exception) {
            }

            return result
        }

        override fun onPostExecute(result: String?) {
            // HomeActivity opens whether or not the post succeeded, so anything reading response
            // must handle null.
            response = result

            var intent = Intent(this@SplashScreen, HomeActivity::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        }
    }

    companion object {

        var TAG = "SplashScreen"
        private val SPLASH_TIME_OUT = 2000
        var OkHTTPClient: OkHttpClient? = null
        lateinit var coreCookieManager: WebkitCookieManagerProxy
        var response: String? = null
        lateinit var activity: Activity
        lateinit var context: Context
        var currentServer = ""


        /**
         * The first read builds the client and installs one cookie manager both as the
         * process-wide default CookieHandler and on this client, so both share cookies; later
         * reads return the same instance.
         */
        val client: OkHttpClient?
            get() {
                if (OkHTTPClient == null) {
                    OkHTTPClient = OkHttpClient()

                    coreCookieManager = WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL)

                    // Set the cookie manager in the default CookieHandler
                    CookieHandler.setDefault(coreCookieManager)
                    OkHTTPClient!!.setCookieHandler(coreCookieManager)
                }
                return OkHTTPClient
            }
    }
}
