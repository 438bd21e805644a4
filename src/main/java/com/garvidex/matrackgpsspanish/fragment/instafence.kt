/*
 * Sends an "addInstafence" request for the driver that the form screen stored in shared
 * preferences, and shows the server's reply in a dialog. onCreateView reads the driver and the
 * server address from the "DataStore" preferences and the client and authcode from DatabaseHelper.
 * If the address passes Util.isValidUrl, it starts a getInstafence task; otherwise it sends the
 * user to SplashScreen. The task posts in the background and builds the dialog on the main thread.
 * onDestroy cancels a task that has not yet finished.
 */
package com.garvidex.matrackgpsspanish.fragment

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.util.Log
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.garvidex.matrackgpsspanish.CreatePostString
import com.garvidex.matrackgpsspanish.CustomHttp
import com.garvidex.matrackgpsspanish.R
import com.garvidex.matrackgpsspanish.activity.HomeActivity
import com.garvidex.matrackgpsspanish.activity.SplashScreen
import com.garvidex.matrackgpsspanish.db.DatabaseHelper
import com.garvidex.matrackgpsspanish.util.Util

import java.net.URLDecoder

import org.json.JSONObject

class instafence : Fragment() {
    /**
     * The background thread writes the raw reply here; the task's own result is a trimmed copy.
     */
    internal var response: String? = ""
    internal var task: getInstafence? = null
    internal lateinit var dbHelper: DatabaseHelper
    lateinit var pref: SharedPreferences
    lateinit var editor: SharedPreferences.Editor

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.instafenceform, container, false)
        dbHelper = DatabaseHelper()

        // The same "DataStore" file is used by instafenceform. curfile is rewritten and committed
        // synchronously only when it names a different screen.
        pref = context!!.getSharedPreferences("DataStore", Context.MODE_PRIVATE)
        editor = pref.edit()
        val curfile = pref.getString("curfile", "")
        if (curfile == null || !HomeActivity.equalStrings(curfile, "instafence")) {
            editor.putString("curfile", "instafence")
            editor.commit()
        }
        // The form's submit button commits this value before it swaps in this fragment, so it is
        // the driver picked there. It is empty if nothing was picked.
        val driver = pref.getString("driver","")
        val client = dbHelper.getClient()
        insta_title = view.findViewById<TextView>(R.id.insta_title)

        // A stored "0" (also the default) selects the R.string.instafence title, and any other
        // value selects the nav_instafence_esp one.
        var lanId = pref.getString("language", "0")
        insta_title!!.setText( if (lanId == "0") R.string.instafence else R.string.nav_instafence_esp)
        // With an empty client no request is made and only a log line is written, but the view is
        // still returned.
        if (client != "") {
            val server = pref.getString("currentServer", "")
            val currentURL = server!!

            val urlArray = resources.getStringArray(R.array.url)
            // currentURL is checked against the R.array.url list, and only an accepted server gets
            // the instafence path appended.
            if (Util.isValidUrl(currentURL, urlArray)){
                val url = currentURL + getString(R.string.instafence_url_esp)
                val list = ArrayList<Pair<String, String>>()
                list.add(Pair("operation", "addInstafence"))
                list.add(Pair("driver",driver))
                val authCode = dbHelper.getAuthcode()
                list.add(Pair("authcode",authCode))
                // The body is "payload=" followed by whatever createPostString builds from the
                // operation, driver and authcode pairs, in that order.
                val data =  "payload=" + CreatePostString.createPostString(list)
                // The task is kept so onDestroy can cancel it. The url becomes params[0] and the
                // body params[1].
                task = getInstafence().apply { execute(url, data) }
            }
            else {
                Toast.makeText(context,R.string.server_connection_issue_esp,Toast.LENGTH_SHORT).show()
                val intent = Intent(context, SplashScreen::class.java)
                // Clearing the task means Back does not return to this screen after the restart.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            }
        }
        else {
            Log.d(TAG, "Input values not inserted properly in Instafence")
        }
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // A reply still on its way has no screen left to show on.
        task?.cancel(false)
    }

    /**
     * As an inner class it writes the enclosing fragment's response field.
     */
    inner class getInstafence : AsyncTask<String, Void, String>(), DialogInterface.OnCancelListener {
        override fun onPreExecute() {
            super.onPreExecute()
        }
        protected override fun doInBackground(vararg params: String): String? {
            var result: String? = null
            try {
                // Also stores the raw reply in the fragment's response field; any exception leaves
                // the result null, which shows as a failure.
                response = CustomHttp.executeHttpPost(params[0], params[1])
                result = response!!.trim()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return result
        }

        /**
         * This parameter shadows the fragment's response field and holds doInBackground's trimmed
         * result.
         */
        override fun onPostExecute(response: String?) {
            // A null, empty or non-JSON reply, or one without "message", shows the
            // connection-issue text instead of the server's message.
            val respObj = try { JSONObject(response) } catch (e: Exception) { JSONObject() }

            // The dialog is built on HomeActivity.context, not on this fragment's context. Strings
            // still come from activity.
            val dialog = AlertDialog.Builder(HomeActivity.context).create()
            dialog.setMessage(if (respObj.has("message")) URLDecoder.decode(respObj.getString("message"), "UTF-8")
                    else activity!!.resources.getString(R.string.server_connection_issue_esp))
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity!!.resources.getString(R.string.ok_esp),
                    DialogInterface.OnClickListener { dialogInterface, which -> dialogInterface.dismiss() })
            dialog.show()
        }

        /**
         * cancel(true) may also interrupt the thread running doInBackground.
         */
        override fun onCancel(dialog: DialogInterface) {
            cancel(true)
        }
    }

    companion object {
        private var TAG = "Instafence"
        var context: Context? = null
        /**
         * This is one shared slot for all instances, and each onCreateView overwrites it with its
         * own view's title.
         */
        var insta_title: TextView? = null
    }
}
