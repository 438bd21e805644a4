/*
 * Performs blocking HTTP calls through one lazily created OkHttpClient and returns the response
 * body as text. The two-argument form POSTs the given string as a single form field named payload.
 * The one-argument form sends a plain GET request. Both store the body in the shared ret field
 * before returning it, and both print and rethrow any IOException.
 */
package com.garvidex.matrackgpsspanish

import android.util.Log

import com.squareup.okhttp.FormEncodingBuilder
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request

import java.io.IOException

object CustomHttp {
    private val TAG = "CustomHttpClient"
    val HTTP_TIMEOUT = 30 * 1000
    var okHTTPClient: OkHttpClient? = null

    /**
     * Builds the client on first read and hands back the same instance on later reads.
     */
    val client: OkHttpClient
        get() {
            if (okHTTPClient == null)
                okHTTPClient = OkHttpClient()
            return okHTTPClient as OkHttpClient
        }

    /**
     * Shared across calls; an IOException is thrown to the caller.
     */
    internal lateinit var ret: String

    @Throws(Exception::class)
    fun executeHttpPost(url: String, postString: String): String {
        try {
            // The body is form-encoded as payload=<postString>.
            val form = FormEncodingBuilder().add("payload", postString).build()
            val request = Request.Builder().url(url).post(form).build()
            ret = client.newCall(request).execute().body().string()
        } catch (ex: IOException) {
            ex.printStackTrace()
            throw ex
        }

        return ret
    }

    @Throws(Exception::class)
    fun executeHttpPost(url: String): String {
        Log.d("GET Request", url)
        try {
            val request = Request.Builder().url(url).build()
            val response = client?.newCall(request)?.execute()
            if (response != null) {
                ret = response.body().string()
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
            throw ex
        }

        return ret
    }
}
