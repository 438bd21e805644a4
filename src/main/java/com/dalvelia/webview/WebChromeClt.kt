/*
 * Forwards a WebView's page-load progress to the host activity's window progress indicator.
 */
package com.dalvelia.webview

import android.support.v4.app.FragmentActivity
import android.webkit.WebChromeClient
import android.webkit.WebView

class WebChromeClt : WebChromeClient {
    private val activity: FragmentActivity?

    constructor(_activity: FragmentActivity?) {
        activity = _activity
    }

    override fun onProgressChanged(view: WebView, progress: Int) {
        // WebView reports progress as 0–100, and multiplying by 100 maps it onto setProgress's
        // 0–10000 range, so 42 becomes 4200.
        activity!!.setProgress(progress * 100)
    }

}
