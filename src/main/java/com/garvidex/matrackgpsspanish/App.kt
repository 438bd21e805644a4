/*
 * Application class that, on each start, resets logEnabled in the logPrefFile preferences to
 * false. It also publishes the application context and one DBConnection through companion fields
 * for other code to use, and it closes that connection in onTerminate.
 */
package com.garvidex.matrackgpsspanish

import android.content.Context
import android.support.multidex.MultiDexApplication

import com.garvidex.matrackgpsspanish.db.DBConnection

class App : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        val settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putBoolean("logEnabled", false)
        // commit writes synchronously, so the flag is stored before the rest of onCreate runs.
        editor.commit()
        // Set first because the DBConnection below is built from this field.
        Companion.context = this
        Companion.dbConnection = DBConnection(Companion.context)
    }

    override fun onTerminate() {
        Companion.dbConnection.closeDB()
        super.onTerminate()
    }

    companion object {
        val PREFS_NAME =  "logPrefFile"
        lateinit var context : Context
        lateinit var dbConnection : DBConnection
    }
}
