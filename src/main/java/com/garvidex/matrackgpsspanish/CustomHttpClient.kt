/*
 * Blocking POST and GET helpers built like CustomHttp's, but they send requests through the
 * OkHttpClient held by SplashScreen. Because that client is read with !!, it must be set before
 * any call. Bodies pass through the shared ret field, and IOExceptions are printed and rethrown.
 * The GET also logs the cookies that SplashScreen's cookie manager reports for the URL.
 */
package com.garvidex.matrackgpsspanish

import android.util.Log

import com.garvidex.matrackgpsspanish.activity.SplashScreen
import com.squareup.okhttp.FormEncodingBuilder
import com.squareup.okhttp.Request

import java.io.IOException

object CustomHttpClient
{
    private val TAG = "CustomHttpClient"
    val HTTP_TIMEOUT = 30 * 1000

    // One field shared by both methods; a failed call throws its IOException.
    internal lateinit var ret : String

    @Throws(Exception::class)
    fun executeHttpPost(url : String, postString: String) : String
    {
        Log.d("POST Request",url)
        try
        {
            val form = FormEncodingBuilder().add("payload",postString).build()
            val request = Request.Builder().url(url).post(form).build()
            ret = SplashScreen.client!!.newCall(request).execute().body().string()
        }
        catch (ex : IOException)
        {
            ex.printStackTrace()
            throw ex
        }

        return ret
    }

    @Throws(Exception::class)
    fun executeHttpPost(url : String) : String
    {
        Log.d("GET Request",url)
        try
        {
            val request = Request.Builder().url(url).build()
            ret = SplashScreen.client!!.newCall(request).execute().body().string()
            // Runs after the body is read and uses the URL as the log tag.
            Log.d(url,SplashScreen.coreCookieManager.retCookie(url))
        }
        catch (ex : IOException)
        {
            ex.printStackTrace()
            throw ex
        }

        return ret
    }
}
