/*
 * Hosts every screen in R.id.frame and switches between them by string tag. showScreen builds the
 * fragment for a tag, writes the tag to the "DataStore" preference "CURRENT_TAG" and then replaces
 * the frame. The options menu and onBackPressed both go through showScreen: menu item ids are
 * indexes into MENU_TAGS, and back reads the stored tag to decide what to do. The "language"
 * preference picks English labels when it is "0" or missing, and Spanish labels otherwise.
 */
package com.garvidex.matrackgpsspanish.activity

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem

import com.garvidex.matrackgpsspanish.R
import com.garvidex.matrackgpsspanish.fragment.RoadsideAssistance
import com.garvidex.matrackgpsspanish.fragment.help
import com.garvidex.matrackgpsspanish.fragment.home
import com.garvidex.matrackgpsspanish.fragment.instafenceform
import com.garvidex.matrackgpsspanish.fragment.reports
import com.garvidex.matrackgpsspanish.fragment.trackhistory_clustering
import com.garvidex.matrackgpsspanish.fragment.trackhistoryform

/**
 * Hosts every screen in R.id.frame, with the progress overlay the screens share; its options menu
 * opens the top screens.
 */
class HomeActivity : AppCompatActivity() {

    /**
     * Shared "DataStore" preferences, assigned in onCreate; the menu, showScreen and back handling
     * all read it, so none of them may run before onCreate.
     */
    lateinit var pref: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // The companion's context always points at the most recently created HomeActivity.
        context = this
        pref = getSharedPreferences("DataStore", Context.MODE_PRIVATE)
        // On recreation the fragment manager restores the shown screen itself; calling showScreen
        // here too would replace it with the home screen.
        if (savedInstanceState == null) {
            showScreen(TAG_HOME)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val english = pref.getString("language", "0") == "0"
        // An item's id and order are both its index, so onOptionsItemSelected can map the id
        // straight back to a tag. MENU_TAGS, MENU_LABELS and MENU_LABELS_ESP must keep the same
        // length and order. For example, id 2 gives TAG_REPORTS, labelled nav_reports or
        // nav_reports_esp.
        for (i in MENU_TAGS.indices) {
            menu.add(Menu.NONE, i, i, if (english) MENU_LABELS[i] else MENU_LABELS_ESP[i])
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Ids outside 0..5 are not ours, so they fall back to the default handling.
        if (item.itemId !in MENU_TAGS.indices) return super.onOptionsItemSelected(item)
        showScreen(MENU_TAGS[item.itemId])
        return true
    }

    fun showScreen(tag: String) {
        // TAG_HOME and every tag not listed here show the home screen.
        val fragment: Fragment = when (tag) {
            TAG_TRACKHISTORY_FORM -> trackhistoryform()
            TAG_REPORTS -> reports()
            TAG_INSTA_FORM -> instafenceform()
            TAG_HELP -> help()
            TAG_ROADSIDE -> RoadsideAssistance()
            else -> home()
        }
        // The tag is written synchronously with commit, before the transaction, so onBackPressed
        // can read it straight away.
        pref.edit().putString("CURRENT_TAG", tag).commit()
        // commitAllowingStateLoss lets the switch run even after the state is saved; in that case
        // the switch can be lost if the activity is recreated.
        supportFragmentManager.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.frame, fragment, tag)
                .commitAllowingStateLoss()
    }

    override fun onBackPressed() {
        // Back decides from the stored tag, not from the fragment in the frame. Track history with
        // its info window open only closes the window. Any other non-home screen returns home.
        // Home gets the default behaviour, which finishes the activity.
        val currentTag = pref.getString("CURRENT_TAG", TAG_HOME)
        if (currentTag == TAG_TRACKHISTORY && trackhistory_clustering.isInfoWindowOpen()) {
            trackhistory_clustering.closeInfowindow()
        } else if (currentTag != TAG_HOME) {
            showScreen(TAG_HOME)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * These tags are used both as fragment-manager tags and as CURRENT_TAG values.
     */
    companion object {
        const val TAG_HOME = "home"
        const val TAG_TRACKHISTORY_FORM = "trackhistoryform"
        const val TAG_TRACKHISTORY = "trackhistory"
        const val TAG_REPORTS = "reports"
        const val TAG_DTC_FORM = "dtcform"
        const val TAG_DTC = "dtc"
        const val TAG_TRAVELLOG_FORM = "travellogform"
        const val TAG_TRAVELLOG = "travellog"
        const val TAG_MILEAGE_FORM = "mileageform"
        const val TAG_MILEAGE = "mileage"
        const val TAG_FUELREPORT_FORM = "fuelreportform"
        const val TAG_FUELREPORT = "fuelreport"
        const val TAG_INSTA_FORM = "instafenceform"
        const val TAG_INSTA = "instafence"
        const val TAG_HELP = "help"
        const val TAG_CHANGE_PASSWORD = "changepassword"
        const val TAG_ROADSIDE = "roadsideassistance"

        private val MENU_TAGS = arrayOf(TAG_HOME, TAG_TRACKHISTORY_FORM, TAG_REPORTS, TAG_INSTA_FORM, TAG_HELP, TAG_ROADSIDE)
        private val MENU_LABELS = intArrayOf(R.string.nav_map, R.string.trackhistory, R.string.nav_reports, R.string.instafence, R.string.nav_help, R.string.nav_roadside)
        private val MENU_LABELS_ESP = intArrayOf(R.string.nav_map_esp, R.string.trackhistory_esp, R.string.nav_reports_esp, R.string.nav_instafence_esp, R.string.nav_help_esp, R.string.nav_roadside_esp)

        /**
         * Reading context before the first onCreate throws UninitializedPropertyAccessException.
         */
        lateinit var context: Context

        fun equalStrings(a: String, b: String): Boolean {
            return a == b
        }
    }
}
