/*
 * Shows a roadside-assistance web page inside a fragment: onCreateView inflates the layout,
 * enables cookies, configures the WebView and loads one fixed URL. The inner MyBrowser client
 * keeps navigation inside the same WebView, shows the progress bar while each page loads, and
 * answers certificate errors with a dialog whose text follows the stored language setting. The
 * client callbacks use the progress field, so onCreateView assigns it before loadUrl starts the
 * first load.
 */
package com.garvidex.matrackgpsspanish.fragment

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ClientCertRequest
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import com.garvidex.matrackgpsspanish.R

class RoadsideAssistance : Fragment() {
    lateinit var pref: SharedPreferences
    var editor: SharedPreferences.Editor? = null
    lateinit var wv1: WebView
    lateinit var progress:ProgressBar

    @SuppressLint("JavascriptInterface")
    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.roadsideassistance, container, false)
        wv1 =  view.findViewById<WebView>(R.id.webView)
        // Kept in a field because onReceivedSslError reads the language choice from it later;
        // context!! throws if the fragment is not attached.
        pref = context!!.getSharedPreferences("DataStore", Context.MODE_PRIVATE)
        // From Lollipop, third-party cookies are enabled per WebView; older versions only accept
        // cookies globally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptThirdPartyCookies(wv1, true)
        } else {
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
        }
        try {
            wv1 = view.findViewById<WebView>(R.id.webView)
            wv1.setWebViewClient(MyBrowser())
            progress =  view.findViewById<ProgressBar>(R.id.progressBar)
           wv1.getSettings().setLoadWithOverviewMode(true)
            wv1.getSettings().setUseWideViewPort(true)
            wv1.getSettings().setLoadsImagesAutomatically(true)
            wv1.getSettings().javaScriptEnabled = true
            wv1.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
            wv1.loadUrl("https://www.blinkroadside.com/app.html#/disablement/confirm-location/")
        } catch (e: Exception) {
             e.printStackTrace()
        }
        return view
    }

    internal inner class MyBrowser : WebViewClient() {
        /**
         * Returning true after loading the URL here opens links in this WebView instead of handing
         * them to another app.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            return true
        }

        public override fun onPageFinished(view: WebView, url: String) {
            // Hides the bar that onPageStarted made visible.
            progress.visibility = View.GONE

            super.onPageFinished(view, url)
        }

        public override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            progress?.visibility = View.VISIBLE
            super.onPageStarted(view, url, favicon)
        }

        // Tells the user of a certificate error; the page is never loaded past it, only cancelled
        @TargetApi(Build.VERSION_CODES.FROYO)
        public override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            val builder = AlertDialog.Builder(context)
            // A missing setting defaults to "0", so "0" or no value picks the first strings; any
            // other stored value picks the _esp strings.
            builder.setTitle(if (pref.getString("language", "0") == "0") R.string.security_certificate_title else R.string.security_certificate_title_esp)
            builder.setMessage(if (pref.getString("language", "0") == "0") R.string.security_certificate_message else R.string.security_certificate_message_esp)
            builder.setNegativeButton("Cancel") { dialog, which -> handler.cancel() }
            val dialog = builder.create()
            dialog.show()
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onReceivedClientCertRequest(view: WebView, request: ClientCertRequest) {

            super.onReceivedClientCertRequest(view, request)

        }


    }
}
