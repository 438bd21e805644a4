/*
 * Every link a WebView tries to open is sent out to another app. Both URL-loading hooks wrap the
 * address in an ACTION_VIEW intent, start it from the held activity and return true, so the
 * WebView never navigates itself. Load errors only raise a short toast.
 */
package com.example.webview

import android.content.Intent
import android.net.Uri
import android.support.annotation.RequiresApi
import android.support.v4.app.FragmentActivity
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

class WebViewClt(private val activity: FragmentActivity?) : WebViewClient()
{
    @RequiresApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    override  fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean
    {
        val uri = request?.url.toString()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        activity!!.startActivity(intent)
        return true
    }
    /**
     * String-based form of the hook, used on older APIs; it handles the URL just like the
     * request-based form above.
     */
    override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity!!.startActivity(intent)
        return true
    }


    override fun onReceivedError(view: WebView, request: WebResourceRequest,
                                 error: WebResourceError) {
        Toast.makeText(activity, "Got Error! $error", Toast.LENGTH_SHORT).show()
    }
}
