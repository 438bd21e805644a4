/*
 * Shows a travel log report in a WebView, built from the filters saved in the "DataStore"
 * preferences and POSTed with the stored auth code to the current server. onCreateView does
 * everything in order: it records this screen as "curfile", sets the title by language, wires the
 * back button to the form fragment, maps the datapoint label, checks the inputs and the server
 * URL, then builds the payload and loads it. Language "0" selects English strings and values,
 * while "1" selects Spanish strings, a translated datapoint and Spanish dates.
 */
package com.garvidex.matrackgpsspanish.fragment

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.example.webview.WebViewClt
import com.garvidex.matrackgpsspanish.CreatePostString
import com.garvidex.matrackgpsspanish.R
import com.garvidex.matrackgpsspanish.activity.HomeActivity
import com.garvidex.matrackgpsspanish.activity.SplashScreen
import com.garvidex.matrackgpsspanish.db.DatabaseHelper
import com.garvidex.matrackgpsspanish.util.DateUtil
import com.garvidex.matrackgpsspanish.util.Util
import com.dalvelia.webview.WebChromeClt

class travellog : Fragment() {
    internal lateinit var dbHelper: DatabaseHelper
    lateinit var pref: SharedPreferences
    lateinit var editor: SharedPreferences.Editor

    /**
     * Nullable because the lookup result is checked before the WebView is configured.
     */
    private var wv1: WebView? = null
    internal var TAG = "Travel Log"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.travellog, container, false)

        dbHelper = DatabaseHelper()

        pref = context!!.getSharedPreferences("DataStore", Context.MODE_PRIVATE)
        editor = pref.edit()
        // A null stored value also leads to a write, because the let yields null and null is not
        // true.
        if (pref.getString("curfile", "")?.let { HomeActivity.equalStrings(it, "travellog") } != true) {
            editor.putString("curfile", "travellog")
            editor.commit()
        }

        val travellog_title = view.findViewById<TextView>(R.id.travellog_title)
        travellog_title!!.setText(if (pref.getString("language", "0") == "0") R.string.travellog else R.string.travellog_esp)

        wv1 = view.findViewById<WebView>(R.id.webView)

        val startdate = pref.getString("startdate", "")
        val enddate = pref.getString("enddate", "")
        var datapoint = pref.getString("datapoint", "")
        val driver = pref.getString("driver", "")
        val client = dbHelper.getClient()

        val back = view.findViewById<ImageView>(R.id.back)
        // Saves CURRENT_TAG before replacing this fragment with the form. commitAllowingStateLoss
        // lets the swap go ahead even after the activity's state has been saved.
        back.setOnClickListener {
            val travellogform = travellogform()
            val fragmentTransaction = fragmentManager!!.beginTransaction()
            fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
                    android.R.anim.fade_out)
            editor.putString("CURRENT_TAG", HomeActivity.TAG_TRAVELLOG_FORM)
            editor.commit()
            fragmentTransaction.replace(R.id.frame, travellogform, HomeActivity.TAG_TRAVELLOG_FORM)
            fragmentTransaction.commitAllowingStateLoss()
        }

        // Map the displayed datapoint label to the value the report expects
        if (datapoint == "STOPS ONLY") {
            datapoint = datapoint.replace(" ","")
        } else if (datapoint == "ENGINE ON/OFF") {
            datapoint = "IGNITION"
        } else if (datapoint == "MOVEMENTS ONLY") {
            datapoint = "MOVEMENT"
        }

        // If any value is empty, nothing is requested and the WebView stays blank, with only a
        // debug log.
        if (driver == "" || startdate == "" || enddate == "" || datapoint == "" || client == "") {
            Log.d(TAG, "Input values not inserted properly in Travel Log Report")
        } else {
            val currentServerUrl = pref.getString("currentServer","")
            val serverUrls = getResources().getStringArray(R.array.url)

            // When the saved server is not one of the configured URLs, a toast is shown and the
            // splash screen starts in a cleared task. The view is returned early, so no request is
            // sent.
            if(!Util.isValidUrl(currentServerUrl, serverUrls)) {
                Toast.makeText(context, if (pref.getString("language", "0") == "0") R.string.server_connection_issue else R.string.server_connection_issue_esp, Toast.LENGTH_SHORT).show()
                val intent = Intent(context, SplashScreen::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                return view
            }

            val url = "${currentServerUrl}${getString(if (pref.getString("language","0")=="0") R.string.travellogreport_url else R.string.travellog_url_esp)}"

            val postData: ArrayList<Pair<String, String>> = ArrayList<Pair<String, String>>()

            // This runs after the English label mapping above, so Util.getDatapoint receives the
            // mapped value.
            if(pref.getString("language","0")=="1")
                datapoint = Util.getDatapoint(datapoint)
            postData.add(Pair("operation", "travellogreport"))
            // Spaces are stripped, so "Truck 12" is sent as "Truck12".
            postData.add(Pair("driver", driver!!.replace(" ","")))
            postData.add(Pair("startdate", if (pref.getString("language","0")=="1") DateUtil.toSpanishDate(startdate) else startdate))
            postData.add(Pair("enddate", if (pref.getString("language","0")=="1") DateUtil.toSpanishDate(enddate) else enddate))
            postData.add(Pair("datapoint", datapoint))
            val authcode = dbHelper.getAuthcode()
            postData.add(Pair("authcode", authcode))
            // The whole pair list goes as a single "payload" form field.
            val param = "payload=" + CreatePostString.createPostString(postData)

            Log.i("url", url)

            if (wv1 != null) {
                // The settings and clients are applied before postUrl, so the page loads with
                // JavaScript and zoom already enabled.
                wv1!!.settings.javaScriptEnabled = true
                wv1!!.settings.setSupportZoom(true)
                wv1!!.settings.builtInZoomControls = true
                wv1!!.settings.displayZoomControls = true
                wv1!!.webViewClient = WebViewClt(activity)
                wv1!!.webChromeClient = WebChromeClt(activity)
                // postUrl sends the bytes as the POST body of the request.
                wv1!!.postUrl(url, param.toByteArray())
            }
        }

        return view
    }

    companion object {
        var context: Context? = null
    }
}
