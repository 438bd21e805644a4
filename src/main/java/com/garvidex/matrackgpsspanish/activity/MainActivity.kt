/*
 * Login screen. onCreate labels the fields in the stored language and wires the button to login.
 * login checks the input, the network and the stored server in that order, then posts the
 * credentials as JSON through loginTask. The task's reply decides the outcome. If "status" is
 * "true", it stores the session with DatabaseHelper.setFlag and opens HomeActivity in a fresh
 * task. Any other result, including a network failure or an unreadable reply, shows one
 * authentication-error dialog.
 */
package com.garvidex.matrackgpsspanish.activity

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.garvidex.matrackgpsspanish.CustomHttpClient
import com.garvidex.matrackgpsspanish.R
import com.garvidex.matrackgpsspanish.db.DatabaseHelper
import com.garvidex.matrackgpsspanish.util.Util

import org.json.JSONObject

/**
 * Login screen: posts the email and password to the stored server and, when the server accepts
 * them, stores the session and opens HomeActivity.
 */
class MainActivity : AppCompatActivity() {

    lateinit var email: EditText
    lateinit var password: EditText
    /**
     * "DataStore" preferences; this file reads "language" and "currentServer" from them.
     */
    lateinit var pref: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        pref = getSharedPreferences("DataStore", Context.MODE_PRIVATE)
        // The language is read once here for the labels; login and onPostExecute read it again, so
        // a later change still applies to their messages.
        val english = pref.getString("language", "0") == "0"

        email = findViewById(R.id.email)
        password = findViewById(R.id.password)
        val login = findViewById<Button>(R.id.login)
        email.setHint(if (english) R.string.email else R.string.email_esp)
        password.setHint(if (english) R.string.password else R.string.password_esp)
        login.setText(if (english) R.string.login else R.string.login_esp)
        login.setOnClickListener { login() }
    }

    fun login() {
        val english = pref.getString("language", "0") == "0"
        // Only the email is trimmed; spaces in the password are kept and sent as typed.
        val emailStr = email.text.toString().trim()
        val passwordStr = password.text.toString()
        // Each failed check shows a toast and returns before any network use.
        if (emailStr == "" || passwordStr == "" || !Util.isValidEmail(emailStr)) {
            Toast.makeText(this, if (english) R.string.enter_valid_data_for_fields else R.string.enter_valid_data_for_fields_esp, Toast.LENGTH_SHORT).show()
            return
        }
        // activeNetworkInfo is null when there is no network, which counts as not connected.
        val activeNetwork = (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        if (activeNetwork == null || !activeNetwork.isConnected) {
            Toast.makeText(this, if (english) R.string.internet_connectivity_check else R.string.internet_connectivity_check_esp, Toast.LENGTH_SHORT).show()
            return
        }
        // A missing entry gives "". Util.isValidUrl then checks the value against the R.array.url
        // entries.
        val currentServer = pref.getString("currentServer", "")!!
        if (!Util.isValidUrl(currentServer, resources.getStringArray(R.array.url))) {
            Toast.makeText(this, if (english) R.string.server_connection_issue else R.string.server_connection_issue_esp, Toast.LENGTH_SHORT).show()
            // Clearing the task leaves the splash screen as the only activity, so back cannot
            // return to this login screen.
            startActivity(Intent(this, SplashScreen::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        // The JSON text goes in as the task's second parameter. The first is the server plus the
        // login path for the current language.
        val creds = JSONObject()
        creds.put("username", emailStr)
        creds.put("password", passwordStr)
        // A new task is created for each tap, because an AsyncTask instance can execute only once.
        loginTask(emailStr, passwordStr).execute(currentServer + getString(if (english) R.string.login_url else R.string.login_url_esp), creds.toString())
    }

    /**
     * Inner class, so the reply can use pref and start activities from MainActivity. It keeps the
     * typed credentials so they can be stored once the server accepts them.
     */
    inner class loginTask(val emailStr: String, val passwordStr: String) : AsyncTask<String, Void, String>() {

        /**
         * url[0] is the address and url[1] is the body. Any exception becomes null, which
         * onPostExecute treats as a failure.
         */
        override fun doInBackground(vararg url: String): String? {
            return try {
                CustomHttpClient.executeHttpPost(url[0], url[1])
            } catch (ex: Exception) {
                null
            }
        }

        /**
         * Runs on the main thread after doInBackground.
         */
        override fun onPostExecute(result: String?) {
            val english = pref.getString("language", "0") == "0"
            try {
                // A null result makes the !! throw. That exception, malformed JSON and missing
                // keys are all caught below and end in the error dialog.
                val reply = JSONObject(result!!)
                // getString turns a JSON boolean true into "true" as well, so both forms of the
                // flag pass.
                if (reply.getString("status") == "true") {
                    val data = reply.getJSONObject("data")
                    // Stores the flag 1, the credentials, the authcode and both permissions before
                    // HomeActivity is started.
                    DatabaseHelper().setFlag(1, emailStr, passwordStr, data.getString("authcode"),
                            data.getString("trackpermission"), data.getString("reportpermission"))
                    // NEW_TASK with CLEAR_TASK removes the login screen from the back stack.
                    startActivity(Intent(this@MainActivity, HomeActivity::class.java)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    // Only success returns here; every other path falls through to the dialog.
                    return
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            // The same message covers rejected credentials, an unreachable server and an
            // unreadable reply.
            AlertDialog.Builder(this@MainActivity)
                    .setMessage(if (english) R.string.authentication_error else R.string.authentication_error_esp)
                    .setNeutralButton(if (english) R.string.ok else R.string.ok_esp) { dialog, _ -> dialog.dismiss() }
                    .show()
        }
    }
}
