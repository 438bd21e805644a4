/*
 * Shows a settings list with four rows: change password, email support, rate the app and change
 * language. Each row label is picked from English or Spanish strings by the "language" preference,
 * where "1" means Spanish and anything else means English. onCreateView fills three parallel lists
 * through setNewLayout. SettingsAdapter binds those lists by position and sends a tap on a row's
 * trailing image to action, which dispatches by index. The rating path posts a review on a
 * background task that then updates or closes the rating dialog, and the language path saves the
 * choice and restarts the host activity.
 */
package com.garvidex.matrackgpsspanish.fragment

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RatingBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.garvidex.matrackgpsspanish.CreatePostString
import com.garvidex.matrackgpsspanish.CustomHttpClient
import com.garvidex.matrackgpsspanish.R
import com.garvidex.matrackgpsspanish.activity.HomeActivity
import com.garvidex.matrackgpsspanish.db.DatabaseHelper

import java.util.Locale

class help : Fragment() {
    internal var loggingSwitch: Switch? = null
    var hostActivity: Activity? = null
    /**
     * Image_icon, text and Image are parallel lists: index i in each holds the icon, label and
     * trailing image of row i.
     */
    internal var Image_icon = ArrayList<Int>()
    internal var text = ArrayList<String>()
    internal var Image = ArrayList<Int>()
    internal lateinit var recyclerView: RecyclerView
    internal lateinit var Adapter: SettingsAdapter
    lateinit var pref: SharedPreferences
    lateinit var editor: SharedPreferences.Editor
    lateinit var ratingAlert: AlertDialog.Builder
    lateinit var selectLanguageAlert: AlertDialog.Builder
    /**
     * Created in inflateRatingLayout; sendUserFeedbackTask reads it later, which works because a
     * review can only be submitted from inside that dialog.
     */
    lateinit var ratingDialog: AlertDialog
    lateinit var languageSelectDialog: AlertDialog
    lateinit var ratingView: View
    lateinit var languageSelectView: View
    lateinit var ratingLayout: LinearLayout
    lateinit var radioGroup: RadioGroup
    lateinit var dbHelper: DatabaseHelper
    /**
     * Written on the background thread in doInBackground and again on the main thread in
     * onPostExecute.
     */
    lateinit var response: String
    var isLanguageModified = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_help, container, false)
        // The "DataStore" file holds the "language", "currentServer" and "CURRENT_TAG" keys that
        // the rest of this class reads and writes.
        pref = context!!.getSharedPreferences("DataStore", Context.MODE_PRIVATE)
        editor = pref.edit()
        // Kept as the context for the alert dialogs and the failure toast.
        hostActivity = activity

        dbHelper = DatabaseHelper()

        // The lists are cleared because the fragment instance can survive while its view is
        // recreated; without this, each new view would append another four rows.
        Image_icon.clear()
        text.clear()
        Image.clear()

        recyclerView = view.findViewById(R.id.recycler_view)
        // The adapter must exist before the setNewLayout calls below, because each call notifies
        // it and an unset lateinit would throw.
        Adapter = SettingsAdapter(Image_icon, text, Image)
        recyclerView.adapter = Adapter
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(activity)

        // Each call appends one row, so this order fixes the positions that action dispatches on.
        setNewLayout(R.drawable.changepassword, if (pref.getString("language", "0") == "0") getString(R.string.change_password) else getString(R.string.change_password_esp), R.drawable.next)
        setNewLayout(R.drawable.mailus, if (pref.getString("language", "0") == "0") getString(R.string.contact_us) else getString(R.string.contact_us_esp), R.drawable.next)
        setNewLayout(R.drawable.rateus, if (pref.getString("language", "0") == "0") getString(R.string.rate_us) else getString(R.string.rate_us_esp), R.drawable.next)
        setNewLayout(R.drawable.reporticon, if (pref.getString("language", "0") == "0") getString(R.string.change_language) else getString(R.string.change_language_esp), R.drawable.next)

        return view
    }

    fun sendMail() {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "support@company.example", null))
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(if (pref.getString("language", "0") == "0") R.string.support_mail else R.string.support_mail_esp))
        intent.putExtra(Intent.EXTRA_TEXT, "")

        // A failure to launch the chooser is only printed; the user sees nothing.
        try
        {
            startActivity(Intent.createChooser(intent, if (pref.getString("language", "0") == "0") getString(R.string.send_mail) else getString(R.string.send_mail_esp)))
        }
        catch(e: Exception)
        {
            e.printStackTrace()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun inflateRatingLayout() {
        // Inflated with no parent because the dialog supplies the container.
        ratingView = layoutInflater.inflate(R.layout.ratinglayout, null)
        ratingLayout = ratingView.findViewById(R.id.rating_layout)
        // The entry panel is shown explicitly; on success onPostExecute hides it and reveals
        // thanks_layout in this same view.
        ratingLayout.visibility = View.VISIBLE
        val title = ratingView.findViewById<TextView>(R.id.rating_layout_title)
        title.setText(if (pref.getString("language", "0") == "0") R.string.rate_us else R.string.rate_us_esp)
        val rateText = ratingView.findViewById<TextView>(R.id.rate_me)
        rateText.setText(if (pref.getString("language", "0") == "0") R.string.rating_text else R.string.rating_text_esp)
        val closeDialog = ratingView.findViewById<ImageView>(R.id.close)
        // ratingDialog is assigned further down in this method, before the dialog is shown, so a
        // click can never reach an unset lateinit.
        closeDialog.setOnClickListener { ratingDialog.dismiss() }
        val reviewBar = ratingView.findViewById<RatingBar>(R.id.ratingBar)
        val reviewTxt = ratingView.findViewById<EditText>(R.id.ratingText)
        reviewTxt.hint = if (pref.getString("language", "0") == "0") getString(R.string.review_hint) else getString(R.string.review_hint_esp)
        val submit = ratingView.findViewById<Button>(R.id.submit)
        submit.setText(if (pref.getString("language", "0") == "0") R.string.submit else R.string.submit_esp)
        ratingAlert = AlertDialog.Builder(hostActivity)
        ratingAlert.setView(ratingView)
        // Because the dialog cannot be cancelled, it closes only through the close icon, the back
        // button on the thanks panel or the failure path in onPostExecute.
        ratingAlert.setCancelable(false)
        ratingDialog = ratingAlert.create()
        submit.setOnClickListener {
            // The RatingBar value is a float, so half stars are possible; for example 3.5 is sent
            // as "3.5".
            val rate = reviewBar.rating
            val review = reviewTxt.text.toString()

            submitReview(rate, review)
        }

        ratingDialog.show()
    }

    fun submitReview(rating: Float, review: String) {
        val preferences = context!!.getSharedPreferences("DataStore", Context.MODE_PRIVATE)
        // The URL is the stored server prefix plus a language-specific path; a missing
        // "currentServer" leaves only the path.
        val postURL = (preferences.getString("currentServer", "")!!
                + getString(if (preferences.getString("language", "0") == "0") R.string.star_rating_url else R.string.star_rating_url_esp))

        // Pair values are nullable because getAuthcode may return null.
        val postParams = ArrayList<Pair<String, String?>>()
        postParams.add(Pair("operation", "SubmitRatings"))
        val authcode = dbHelper.getAuthcode()
        postParams.add(Pair("authcode", authcode))
        postParams.add(Pair("ratings", rating.toString()))
        postParams.add(Pair("comments", review))

        val paramString = CreatePostString.createPostString(postParams)
        val task = sendUserFeedbackTask()
        // The two arguments arrive as url[0] (the target) and url[1] (the POST body) in
        // doInBackground.
        task.execute(postURL, paramString)
    }

    fun setNewLayout(image_icon: Int, txt: String, image: Int) {
        // All three lists grow together, so their lengths stay equal; getItemCount relies on this
        // by counting only Image_icon.
        Image_icon.add(image_icon)
        text.add(txt)
        Image.add(image)

        Adapter.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        // This reads PREFS_NAME, a different preferences file from "DataStore".
        val pref = activity!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val logEnabled = pref.getBoolean("logEnabled", false)
        Log.i("help", "### onResume: $logEnabled")
        // Only a true value is pushed to the switch; false leaves the switch in its current state.
        if (logEnabled) {
            if (loggingSwitch != null) {
                loggingSwitch!!.isChecked = logEnabled
            }
        }
    }

    /**
     * The lists passed in are the fragment's own instances, so rows added by setNewLayout appear
     * after notifyDataSetChanged without being copied.
     */
    internal inner class SettingsAdapter(internal var Image_icon: ArrayList<Int>, internal var Text: ArrayList<String>, internal var Image: ArrayList<Int>) : RecyclerView.Adapter<SettingsAdapter.MyViewHolder>() {
        inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            internal var image_icon: ImageView
            var text: TextView
            internal var image: ImageView

            init {
                image_icon = view.findViewById(R.id.image_icon)
                text = view.findViewById(R.id.text)
                image = view.findViewById(R.id.next)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.viewlayout, parent, false)

            return MyViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            try {
                // If the lists were ever unequal in length, the index error would be caught below
                // and the row would stay partly bound.
                holder.text.text = Text.get(position)
                holder.image_icon.setImageResource(Image_icon.get(position))
                holder.image.setImageResource(Image[position])
                // Only the trailing image reacts to taps; the position captured at bind time
                // selects the action.
                holder.image.setOnClickListener { action(position) }

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        override fun getItemCount(): Int {
            return Image_icon.size
        }
    }

    fun inflateLanguageSelectLayout() {
        languageSelectView = layoutInflater.inflate(R.layout.language_select_layout, null)
        radioGroup = languageSelectView.findViewById(R.id.radioGroup)
        val title = languageSelectView.findViewById<TextView>(R.id.select_language_layout_title)
        val englishBtn = languageSelectView.findViewById<RadioButton>(R.id.english)
        val spanishBtn = languageSelectView.findViewById<RadioButton>(R.id.spanish)
        val submitButton = languageSelectView.findViewById<Button>(R.id.submit)
        submitButton.setText(if (pref.getString("language", "0") == "0") R.string.save else R.string.save_esp)
        val closeDialog = languageSelectView.findViewById<ImageView>(R.id.close)
        closeDialog.setOnClickListener { languageSelectDialog.dismiss() }
        title.setText(if (pref.getString("language", "0") == "0") R.string.change_language else R.string.change_language_esp)
        selectLanguageAlert = AlertDialog.Builder(hostActivity)
        selectLanguageAlert.setView(languageSelectView)
        selectLanguageAlert.setCancelable(false)
        languageSelectDialog = selectLanguageAlert.create()
        languageSelectDialog.show()
        // The radio group is preselected from the stored value, and any value other than "1"
        // selects English.
        if (pref.getString("language", "0") == "1") {
            radioGroup.check(R.id.spanish)
        } else {
            radioGroup.check(R.id.english)
        }
        submitButton.setOnClickListener {
            languageSelectDialog.dismiss()
            val selectedID = radioGroup.checkedRadioButtonId
            // The stored value is compared numerically: 0 maps to English and any other number to
            // Spanish. A non-numeric value would throw here.
            val radioID = if (Integer.parseInt(pref.getString("language", "0")!!) == 0) R.id.english else R.id.spanish
            // Saving the language already in use just closes the dialog, with no write and no
            // restart.
            if (radioID != selectedID) {
                when (selectedID) {
                    R.id.english -> {
                        editor.putString("language", "0")
                        editor.apply()
                    }

                    R.id.spanish -> {
                        editor.putString("language", "1")
                        editor.apply()
                    }
                }
                // Restart the host activity so the new language is applied
                val intent = activity!!.intent
                activity!!.finish()
                startActivity(intent)
            }
        }
    }

    fun loadChangePasswordFragment() {
        val CURRENT_TAG = HomeActivity.TAG_CHANGE_PASSWORD
        val changePasswordFragment = changePassword()
        // commit writes synchronously, so "CURRENT_TAG" is stored before the fragment is replaced.
        editor.putString("CURRENT_TAG", HomeActivity.TAG_CHANGE_PASSWORD)
        editor.commit()
        val manager = fragmentManager
        val transaction = manager!!.beginTransaction()
        transaction.setCustomAnimations(android.R.anim.fade_in,
                android.R.anim.fade_out)
        transaction.replace(R.id.frame, changePasswordFragment, CURRENT_TAG)
        // Allowing state loss keeps the commit from throwing if the activity has already saved its
        // state.
        transaction.commitAllowingStateLoss()
    }

    /**
     * Positions must match the order of the setNewLayout calls in onCreateView: 0 is change
     * password, 1 is contact, 2 is rating, 3 is language.
     */
    fun action(position: Int) {
        when (position) {
            0 -> loadChangePasswordFragment()
            1 -> sendMail()
            2 -> inflateRatingLayout()
            3 -> inflateLanguageSelectLayout()
        }
    }

    fun changeLocale(locale: String) {
        val resources = activity!!.resources
        val displayMetrics = resources.displayMetrics
        val configuration = resources.configuration
        // The code is lowercased before building the Locale; for example "ES" becomes "es".
        configuration.setLocale(Locale(locale.toLowerCase()))
        resources.updateConfiguration(configuration, displayMetrics)
    }

    internal inner class sendUserFeedbackTask() : AsyncTask<String, Void, String>() {

        /**
         * Any exception returns null, which sends onPostExecute down its failure path.
         */
        override fun doInBackground(vararg url: String): String? {
            try {
                response = CustomHttpClient.executeHttpPost(url[0], url[1])
                return response
            } catch (e: Exception) {
                return null
            }

        }

        override fun onPostExecute(result: String?) {
            var hasException = true
            // Success requires a non-empty body containing "success". For example,
            // {"status":"success"} shows the thanks panel, while a null, empty or other body
            // dismisses the dialog and shows a toast.
            if (result != null && result != "" && result.length != 0) {
                response = result
                Log.d("sendFeedback", response)
                if (response.contains("success")) {
                    hasException = false
                    Log.d("sendFeedback", "Feedback sent successfully")
                    // If the user already closed the dialog, the thanks panel is skipped; no toast
                    // appears either, because hasException is already false.
                    if (ratingDialog.isShowing) {
                        ratingLayout.visibility = View.GONE
                        val thanksLayout = ratingView.findViewById<LinearLayout>(R.id.thanks_layout)
                        thanksLayout.visibility = View.VISIBLE
                        val thanksTV = ratingView.findViewById<TextView>(R.id.thanksText)
                        thanksTV.setText(if (pref.getString("language", "0") == "0") R.string.thank_you_text else R.string.thank_you_text_esp)
                        val backBtn = ratingView.findViewById<Button>(R.id.backBtn)
                        backBtn.setText(if (pref.getString("language", "0") == "0") R.string.back else R.string.back_esp)
                        backBtn.setOnClickListener { ratingDialog.dismiss() }
                    }
                }
            }
            if (hasException) {
                if (ratingDialog.isShowing) {
                    ratingDialog.dismiss()
                }
                Toast.makeText(hostActivity, if (pref.getString("language", "0") == "0") R.string.send_feedback else R.string.send_feedback_esp, Toast.LENGTH_SHORT).show()
            }

        }
    }

    companion object {
        /**
         * Name of the preferences file that onResume reads "logEnabled" from.
         */
        val PREFS_NAME = "logPrefFile"
    }
}
