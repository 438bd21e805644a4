/*
 * Shows a mileage report. When the view is created, it reads the driver and the start and end
 * dates saved in the "DataStore" preferences, plus the client and auth code from DatabaseHelper.
 * It then posts them to the current server's report URL inside a WebView. The language preference
 * picks the title, the URL and the date format. If the saved server fails validation, it shows a
 * toast and restarts the app at SplashScreen. The back button returns to the mileageform fragment.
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

class mileage : Fragment() {
    internal var TAG: String
    lateinit var pref: SharedPreferences
    lateinit var editor: SharedPreferences.Editor
    internal lateinit var dbHelper: DatabaseHelper
    /**
     * Nullable because it is only assigned in onCreateView; every use checks it first.
     */
    private var wv1: WebView? = null

    init {
        TAG = "Mileage"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v=inflater.inflate(R.layout.mileage, container, false)
        dbHelper = DatabaseHelper()
        pref = context!!.getSharedPreferences("DataStore", Context.MODE_PRIVATE)
        editor = pref.edit()
        val currentFile = pref.getString("curfile", "")
        // Writes "mileage" as the current screen only when the stored value is missing or
        // different, so an unchanged value is not committed again.
        if (currentFile == null || !HomeActivity.equalStrings(currentFile, "mileage"))
        {
            editor.putString("curfile", "mileage")
            editor.commit()

        }

        mileage_title = v.findViewById<TextView>(R.id.mileage_title)
        // Any language value other than "0" selects the _esp string.
        mileage_title!!.setText(if(pref.getString("language", "0")=="0") R.string.mileage else R.string.mileage_esp)
        wv1 = v.findViewById<WebView>(R.id.webView)
        val startdate=pref.getString("startdate", "")
        val enddate=pref.getString("enddate", "")
        val driver=pref.getString("driver", "")
        val client=dbHelper.getClient()
        val back = v.findViewById<ImageView>(R.id.back)
        // Swaps this fragment for mileageform in R.id.frame and saves TAG_MILEAGE_FORM as
        // CURRENT_TAG first, so the stored tag matches the new screen. commitAllowingStateLoss
        // lets the swap go through even after the state is saved, rather than throwing.
        back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val mFragment = mileageform()
                val fragMgr = fragmentManager
                val fragTransaction = fragMgr!!.beginTransaction()
                fragTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                editor.putString("CURRENT_TAG", HomeActivity.TAG_MILEAGE_FORM)
                editor.commit()
                fragTransaction.replace(R.id.frame, mFragment, HomeActivity.TAG_MILEAGE_FORM)
                fragTransaction.commitAllowingStateLoss()
            }
        })

        // The preference reads default to "", so a value that was never saved, or an empty client,
        // skips the request and only logs.
        if(driver!="" && startdate!="" && enddate!="" && client!="") {
            val  currentServer = pref.getString("currentServer", "")
            // The stored server is accepted only if Util.isValidUrl passes it against the
            // R.array.url list; otherwise the else branch sends the user back to the splash
            // screen.
            if(Util.isValidUrl(currentServer,resources.getStringArray(R.array.url))) {
                val url = currentServer + if(pref.getString("language", "0")=="0") getString(R.string.mileagereport_url) else getString(R.string.mileage_url_esp)
                val nameValuePairs = ArrayList<Pair<String, String>>()
                nameValuePairs.add(Pair<String, String>("operation", "mileagereport"))
                // All spaces are removed from the driver before posting, so "Juan Perez" is sent
                // as "JuanPerez".
                val  postedDriver=driver!!.replace(" ", "")
                nameValuePairs.add(Pair<String, String>("driver", postedDriver))
                // Only language "1" reformats dates with DateUtil.toSpanishDate. Other non-"0"
                // values still use the _esp URL but send the stored date unchanged.
                val  postedStartDate=if(pref.getString("language", "0")=="1") DateUtil.toSpanishDate(startdate) else startdate
                nameValuePairs.add(Pair<String, String>("startdate", postedStartDate))
                val postedEndDate=if(pref.getString("language", "0")=="1") DateUtil.toSpanishDate(enddate) else enddate
                nameValuePairs.add(Pair<String, String>("enddate", postedEndDate))
                val authcode = dbHelper.getAuthcode()
                nameValuePairs.add(Pair<String, String>("authcode", authcode))
                // The encoded pairs become the form body under a single "payload" key.
                val postData = "payload=" + CreatePostString.createPostString(nameValuePairs)
                android.util.Log.d("mileage","url: "+url)
                // Load the report page by posting the request form to the server
                if (wv1 != null) {
                    wv1!!.getSettings().setJavaScriptEnabled(true)
                    wv1!!.getSettings().setSupportZoom(true)
                    wv1!!.getSettings().setBuiltInZoomControls(true)
                    wv1!!.getSettings().setDisplayZoomControls(true)
                    wv1!!.setWebViewClient(WebViewClt(activity))
                    wv1!!.setWebChromeClient(WebChromeClt(activity))
                    // postUrl sends the body as a POST request, with toByteArray encoding it as
                    // UTF-8.
                    wv1!!.postUrl(url, postData.toByteArray())
                }
            }
        else {
                Toast.makeText(context, if(pref.getString("language", "0")=="0") R.string.server_connection_issue else R.string.server_connection_issue_esp, Toast.LENGTH_SHORT).show()
                val intent = Intent(context, SplashScreen::class.java)
                // CLEAR_TASK with NEW_TASK removes the existing activities, so the splash screen
                // starts a fresh task.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)

            }
        }
        else
        {
            android.util.Log.d(TAG, "Input values not inserted properly in Mileage Report" )
        }
        return v

    }
    /**
     * mileage_title is shared by all instances and holds the title view from the most recent
     * onCreateView.
     */
    companion object {
        var mileage_title: TextView? = null
        var context: Context? = null
    }


}
