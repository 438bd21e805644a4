/*
 * Shows a diagnostic trouble code report in a WebView inside a fragment. When its view is created,
 * it marks itself as the current screen in the "DataStore" preferences. It then reads the saved
 * start date, end date and driver, plus the client and authcode from DatabaseHelper, and POSTs
 * them to a URL built from the stored server address. If that server fails Util.isValidUrl, it
 * shows a toast and restarts at SplashScreen. The back button swaps dtcform back in. A language
 * setting of "0" picks English strings and "1" picks Spanish dates.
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

class dtc : Fragment() {

    lateinit var pref: SharedPreferences
    lateinit var editor: SharedPreferences.Editor
    internal lateinit var dbHelper: DatabaseHelper
    private var wv1: WebView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v: View

        v = inflater.inflate(R.layout.dtc, container, false)
        dbHelper = DatabaseHelper()
        pref = context!!.getSharedPreferences("DataStore", Context.MODE_PRIVATE)
        editor = pref.edit()

        // "curfile" is written only when it differs from "dtc", so re-creating the view does not
        // commit the same value again.
        if (pref.getString("curfile", "") == null || !HomeActivity.equalStrings(
                pref.getString(
                    "curfile",
                    ""
                )!!,
                "dtc"
            )
        ) {
            editor.putString("curfile", "dtc")
            editor.commit()
        }

        val startdate = pref.getString("startdate", "")
        val enddate = pref.getString("enddate", "")
        val driver = pref.getString("driver", "")
        val client = dbHelper.getClient()

        val dtc_title = v.findViewById<TextView>(R.id.dtc_title)
        dtc_title!!.text =
            if (pref.getString("language", "0") == "0") getString(R.string.dtc) else getString(
                R.string.dtc_esp
            )

        wv1 = v.findViewById(R.id.webView)
        val back = v.findViewById<ImageView>(R.id.back)
        // Saving CURRENT_TAG before the replace lets other code see which fragment occupies
        // R.id.frame, even if this view is gone.
        back.setOnClickListener {
            val anotherFragment = dtcform()
            val manager = fragmentManager!!
            val transaction = manager.beginTransaction()

            transaction.setCustomAnimations(
                android.R.anim.fade_in,
                android.R.anim.fade_out
            )
            editor.putString("CURRENT_TAG", HomeActivity.TAG_DTC_FORM)
            editor.commit()
            transaction.replace(R.id.frame, anotherFragment, HomeActivity.TAG_DTC_FORM)
            // The replace goes through even after the activity has saved its state, instead of
            // throwing.
            transaction.commitAllowingStateLoss()

        }

        // Missing preferences come back as the "" default, so any absent date or client skips
        // loading the report; the driver is not checked here, and the back button still works.
        if (startdate == "" || enddate == "" || client == "") {
            Log.d(TAG, "Input values not inserted properly in DTC Report")
        } else {

            var currentServer = pref.getString("currentServer", "")

            // The stored server must pass Util.isValidUrl against the R.array.url list before any
            // request is built from it.
            if (Util.isValidUrl(
                    currentServer!!,
                    resources.getStringArray(R.array.url)
                )
            ) {
                // The endpoint path is appended directly to the server string, so the stored
                // server must supply any separator the path lacks.
                val url = currentServer + getString(
                    if (pref.getString(
                            "language",
                            "0"
                        ) == "0"
                    ) R.string.dtcreport_url else R.string.dtc_url_esp
                )

                var list = java.util.ArrayList<Pair<String, String>>()
                list.add(Pair("operation", "dtcreport"))
                list.add(
                    Pair(
                        "driver",
                        driver!!.replace(" ", "")
                    )
                )
                // Only language "1" converts dates with DateUtil.toSpanishDate; any other value
                // sends the stored strings unchanged.
                if (pref.getString("language", "0") == "1") {
                    list.add(Pair("startdate", DateUtil.toSpanishDate(startdate!!)))
                } else {
                    list.add(Pair("startdate", startdate))
                }
                if (pref.getString("language", "0") == "1") {
                    list.add(Pair("enddate", DateUtil.toSpanishDate(enddate!!)))
                } else {
                    list.add(Pair("enddate", enddate))
                }
                list.add(Pair("authcode", dbHelper.getAuthcode()))
                // The body is "payload=" followed by the encoded pairs in insertion order:
                // operation, driver, startdate, enddate, authcode.
                val payload = "payload=" + CreatePostString.createPostString(list)

                if (wv1 != null) {
                    wv1!!.settings.javaScriptEnabled = true
                    wv1!!.settings.setSupportZoom(true)
                    wv1!!.settings.builtInZoomControls = true;
                    wv1!!.settings.displayZoomControls = true;
                    wv1!!.webViewClient =
                        WebViewClt(activity)
                    wv1!!.webChromeClient =
                        WebChromeClt(activity)
                    // postUrl loads the page as a POST with the payload bytes as the request body.
                    this.wv1!!.postUrl(url, payload.toByteArray()!!)
                }
            } else {
                Toast.makeText(
                    context,
                    if (pref.getString("language", "0") == "0") R.string.server_connection_issue else R.string.server_connection_issue_esp,
                    Toast.LENGTH_SHORT
                ).show()
                val i = Intent(context, SplashScreen::class.java)
                // Clearing the task drops this activity stack, so back does not return to the
                // failed report.
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(i)
            }


        }
        return v
    }

    companion object {

        var context: Context? = null
        private val TAG = "DTC Report"
    }


}
