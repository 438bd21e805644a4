/*
 * Shows a fuel report in a WebView by posting saved report filters to the current server. On
 * creation the fragment records itself as the current screen in the "DataStore" preferences. It
 * reads the driver, date range and language from those preferences, and the client and auth code
 * from DatabaseHelper, then builds a form payload from them. The companion context must be set
 * before onCreateView runs. The back button shows fuelreportform; an unrecognised server sends the
 * user to SplashScreen in a fresh task.
 */
package com.garvidex.matrackgpsspanish.fragment

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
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

class fuelreport : Fragment(){

    internal var TAG = "FuelReport"

    internal lateinit var  dbHelper : DatabaseHelper
    lateinit var  editor : SharedPreferences.Editor
    lateinit var pref : SharedPreferences

    /**
     * Shared by all instances and dereferenced with !! in onCreateView, so it must be assigned
     * before the view is created.
     */
    companion object {
        var context : Context? = null
    }

    private var wv1: WebView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fuelreport, container, false)
        dbHelper = DatabaseHelper()

        pref = context!!.getSharedPreferences("DataStore", Context.MODE_PRIVATE)
        editor = pref.edit()
        // remember this screen as the current one
        if(pref.getString("curfile","")==null||!HomeActivity.equalStrings(pref.getString("curfile","")!!,"fuelreport")) {
            editor.putString("curfile", "fuelreport")
            editor.commit()
        }
        val fuel_title = view.findViewById<TextView>(R.id.fuel_title)
        // A language value of "0" picks the default resources and any other value picks the _esp
        // ones; the URL and toast below follow the same rule.
        fuel_title!!.setText(if(pref.getString("language","0")=="0")R.string.fuel else R.string.fuel_esp)

        wv1 = view.findViewById<WebView>(R.id.webView)

        var startdate = pref.getString("startdate","")
        var enddate = pref.getString("enddate","")
        var driver = pref.getString("driver","")
        var client = dbHelper.getClient()

        val back = view.findViewById<ImageView>(R.id.back)
        // CURRENT_TAG is committed before the frame is replaced, so the stored tag names the
        // fragment being shown; commitAllowingStateLoss lets the swap run even after state has
        // been saved.
        back.setOnClickListener {
            val fuelReportForm = fuelreportform()

            val transaction = fragmentManager!!.beginTransaction()
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            editor.putString("CURRENT_TAG", HomeActivity.TAG_FUELREPORT_FORM)
            editor.commit()
            transaction.replace(R.id.frame, fuelReportForm, HomeActivity.TAG_FUELREPORT_FORM)
            transaction.commitAllowingStateLoss()
        }
        // A missing key reads as "", so any absent filter skips loading, leaves the WebView empty
        // and only writes a debug log.
        if(driver==""||startdate==""||enddate==""||client==""){
            Log.d(TAG,"Input values not inserted properly in Fuel Report")
        }else{


            val currentServer = pref.getString("currentServer", "")
            val urls = resources.getStringArray(R.array.url)
            // The stored server is checked against the R.array.url list before it is used as the
            // URL prefix.
            if (Util.isValidUrl(currentServer, urls)) {
                val url = currentServer + getString(if(pref.getString("language","0")=="0")R.string.fuelreport_url else R.string.fuelreport_url_esp)

                val params = ArrayList<android.util.Pair<String, String?>>()
                params.add(android.util.Pair<String, String?>("operation","fuelreport"))
                // Spaces are removed from the driver, e.g. "AB 12" is sent as "AB12".
                params.add(android.util.Pair<String, String?>("driver", driver!!.replace(" ", "")))
                // Dates are converted only when language is exactly "1", unlike the "0" test used
                // for the URL.
                params.add(android.util.Pair<String, String?>("startdate", if(pref.getString("language","0")=="1")DateUtil.toSpanishDate(startdate) else startdate))
                params.add(android.util.Pair<String, String?>("enddate", if(pref.getString("language","0")=="1")DateUtil.toSpanishDate(enddate) else enddate))
                params.add(android.util.Pair<String, String?>("authcode",dbHelper.getAuthcode()))
                // All parameters go into one "payload" form field, which postUrl sends as the POST
                // body bytes.
                val payload = "payload=" + CreatePostString.createPostString(params)

                wv1?.let {
                    // Settings and clients are set before postUrl so that they apply to the first
                    // page load.
                    it.getSettings()!!.setJavaScriptEnabled(true)
                    it.getSettings().setSupportZoom(true)

                    it.getSettings().setBuiltInZoomControls(true); //shows the minus and plus signs
                    it.getSettings().setDisplayZoomControls(true);
                    it.setWebViewClient(WebViewClt(activity))
                    it.setWebChromeClient(WebChromeClt(activity))
                    it.postUrl(url, payload.toByteArray())

                }
            }else{
                Toast.makeText(context,if(pref.getString("language","0")=="0")R.string.server_connection_issue else R.string.server_connection_issue_esp,Toast.LENGTH_SHORT).show()
                val intent = Intent(context, SplashScreen::class.java)
                // CLEAR_TASK together with NEW_TASK empties the current task, so SplashScreen
                // becomes the only activity and Back cannot return here.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
        }

        return view
    }
}
