package com.garvidex.matrackgpsspanish

import android.webkit.CookieManager as WebkitCookieManager

import java.net.CookiePolicy
import java.net.CookieStore
import java.net.URI

/**
 * A java.net cookie handler whose cookies live in the WebView's cookie store
 * (android.webkit.CookieManager), so a session cookie received by OkHttp is also sent by the
 * report WebViews.
 */
class WebkitCookieManagerProxy(store: CookieStore?, cookiePolicy: CookiePolicy) : java.net.CookieManager(store, cookiePolicy) {

    /**
     * Only Set-Cookie and Set-Cookie2 headers are copied, with names matched ignoring case. Each
     * value is stored in the WebView's cookie store under the full request URI, and the store
     * given to the constructor is never written here.
     */
    override fun put(uri: URI?, responseHeaders: MutableMap<String?, MutableList<String>>?) {
        if (uri == null || responseHeaders == null) return
        val url = uri.toString()
        for ((key, values) in responseHeaders) {
            if (key != null && (key.equals("Set-Cookie", ignoreCase = true) || key.equals("Set-Cookie2", ignoreCase = true))) {
                for (value in values) {
                    WebkitCookieManager.getInstance().setCookie(url, value)
                }
            }
        }
    }

    /**
     * Returns an empty map when uri is null or the WebView holds nothing for it, so no empty
     * Cookie header is sent. Otherwise it returns one Cookie header carrying the whole string.
     */
    override fun get(uri: URI?, requestHeaders: MutableMap<String?, MutableList<String>>?): MutableMap<String, MutableList<String>> {
        val cookie = if (uri == null) null else retCookie(uri.toString())
        return if (cookie.isNullOrEmpty()) mutableMapOf() else mutableMapOf("Cookie" to mutableListOf(cookie))
    }

    /** The cookie string the WebView would send to url, or null when it has none. */
    fun retCookie(url: String): String? {
        return WebkitCookieManager.getInstance().getCookie(url)
    }
}
