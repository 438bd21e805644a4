/*
 * Shows a form for changing the account password and sends the change to the server. onCreateView
 * sets the labels for the chosen language and stores the activity, preferences and database helper
 * in companion fields. It also wires the submit and back buttons. On submit, the three fields are
 * checked, trimmed and compared, and with a live network resetPassword builds a POST body and
 * starts resetPasswordTask. That task posts in the background, then shows a success or failure
 * dialog on the main thread. Because resetPassword and the task read the companion fields,
 * onCreateView must run before either is used.
 */
package com.garvidex.matrackgpsspanish.fragment

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.garvidex.matrackgpsspanish.CreatePostString
import com.garvidex.matrackgpsspanish.CustomHttpClient
import com.garvidex.matrackgpsspanish.R
import com.garvidex.matrackgpsspanish.activity.HomeActivity
import com.garvidex.matrackgpsspanish.db.DatabaseHelper

/**
 * State the background task needs lives in the companion object, because resetPasswordTask is a
 * nested class, not an inner one, and holds no reference to a fragment instance.
 */
class changePassword : Fragment() {

    var indicator_layout: LinearLayout? = null
    var indicator_img: ImageView? = null
    /**
     * Editor over the DataStore preferences, made in onCreateView; being lateinit, reading it
     * before then throws.
     */
    lateinit var editor: SharedPreferences.Editor


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.change_password, container, false)

        // The host activity is kept as a Context in the companion so that resetPassword and the
        // task can reach resources and build dialogs after this method returns; onPostExecute
        // casts it back to Activity.
        activity_context = activity
        dbHelper = DatabaseHelper()
        // A "language" value of "0", which is also the default when unset, selects the plain
        // string resources, and any other value selects the _esp ones; every label and message in
        // this file follows that rule.
        pref = context!!.getSharedPreferences("DataStore", Context.MODE_PRIVATE)
        editor = pref.edit()
        changePassword_title = view.findViewById<TextView>(R.id.change_password_title)
        changePassword_title.setText(if (pref.getString("language", "0") == "0") R.string.change_password else R.string.change_password_esp)
        val oldPassword = view.findViewById<EditText>(R.id.old_password)
        oldPassword.setHint(if (pref.getString("language", "0") == "0") R.string.old_password else R.string.old_password_esp)
        val newPassword = view.findViewById<EditText>(R.id.new_password)
        newPassword.setHint(if (pref.getString("language", "0") == "0") R.string.new_password else R.string.new_password_esp)
        val confirmNewPassword = view.findViewById<EditText>(R.id.re_enter_new_password)
        confirmNewPassword.setHint(if (pref.getString("language", "0") == "0") R.string.re_enter_password else R.string.re_enter_password_esp)
        connectivityManager = activity!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Keeps this fragment instance across configuration changes such as rotation instead of
        // recreating it.
        retainInstance = true
        val submit = view.findViewById<Button>(R.id.submit)
        submit.setText(if (pref.getString("language", "0") == "0") R.string.submit else R.string.submit_esp)

        // Checks run in order: all three fields non-blank, then new equal to confirmation, then a
        // connected network. Only when all pass is resetPassword called; otherwise a toast or
        // dialog reports the step that failed.
        submit.setOnClickListener {
            val oldPasswordStr: CharSequence
            val newPasswordStr: CharSequence
            val confirmNewPasswordStr: CharSequence
            // Emptiness is checked on the text trimmed as below, so a field of only spaces counts
            // as empty.
            if (oldPassword.text.toString().trim { it <= ' ' } != "" && newPassword.text.toString().trim { it <= ' ' } != "" && confirmNewPassword.text.toString().trim { it <= ' ' } != "") {
                oldPasswordStr = oldPassword.text.toString()
                var startPos = 0
                var endPos = oldPasswordStr.length - 1
                var hitPos = false // true when a non-whitespace character is found.
                // Scans from the front until the first non-blank char, then from the back. For
                // example, with "  ab " startPos stops at 2 and endPos at 3, so the stored value
                // is "ab".
                while (startPos <= endPos) {
                    // If we started removing from the front, and haven't hit a
                    // non-whitespace character yet, try the next one.
                    val c = if (!hitPos) oldPasswordStr[startPos] else oldPasswordStr[endPos]
                    val isWhitespace = c <= ' '
                    if (!hitPos) {
                        if (!isWhitespace)
                            hitPos = true
                        else
                            startPos++
                    } else {if (!isWhitespace) break else endPos--
                    }
                }
                // Whitespace here means any char at or below ' ' (space and control chars), as
                // String.trim() counts it. An all-blank field would end with startPos = length and
                // endPos = length - 1 and yield "", but the emptiness check above turns it away.
                old_password_str = oldPasswordStr.subSequence(startPos, endPos + 1).toString()

                newPasswordStr = newPassword.text.toString()
                startPos = 0
                endPos = newPasswordStr.length - 1
                hitPos = false // true when a non-whitespace character is found.
                while (startPos <= endPos) {
                    // If we started removing from the front, and haven't hit a
                    // non-whitespace character yet, try the next one.
                    val c = if (!hitPos) newPasswordStr[startPos] else newPasswordStr[endPos]
                    val isWhitespace = c <= ' '
                    if (!hitPos) {
                        if (!isWhitespace)
                            hitPos = true
                        else
                            startPos++
                    } else {
                        if (!isWhitespace)
                            break
                        else
                            endPos--
                    }
                }
                // Trimmed the same way as the old password; this companion value is what
                // resetPassword posts as newpassword.
                new_password_str = newPasswordStr.subSequence(startPos, endPos + 1).toString()

                confirmNewPasswordStr = confirmNewPassword.text.toString()
                startPos = 0
                endPos = confirmNewPasswordStr.length - 1
                hitPos = false // true when a non-whitespace character is found.
                while (startPos <= endPos) {
                    // If we started removing from the front, and haven't hit a
                    // non-whitespace character yet, try the next one.
                    val c = if (!hitPos) confirmNewPasswordStr[startPos] else confirmNewPasswordStr[endPos]
                    val isWhitespace = c <= ' '
                    if (!hitPos) {
                        if (!isWhitespace)
                            hitPos = true
                        else
                            startPos++
                    } else {
                        if (!isWhitespace)
                            break
                        else
                            endPos--
                    }
                }
                // The trimmed confirmation is only compared below and is not sent to the server.
                confirm_new_password_str = confirmNewPasswordStr.subSequence(startPos, endPos + 1).toString()

                // The comparison uses trimmed text, so "pass " and "pass" count as equal.
                if (new_password_str == confirm_new_password_str) {
                    // activeNetworkInfo is null when no default network is active, and that case
                    // is treated as offline.
                    val networkInfo = connectivityManager.activeNetworkInfo
                    if (networkInfo != null && networkInfo.isConnected) {
                        changePassword.resetPassword()
                    } else
                        Toast.makeText(context, if (pref.getString("language", "0") == "0") R.string.internet_connectivity_check else R.string.internet_connectivity_check_esp, Toast.LENGTH_SHORT).show()
                } else {
                    val alertDialogBuilder = AlertDialog.Builder(activity)
                    // setCancelable(false) stops the back key from closing the dialog, so only the
                    // OK button, which cancels it, dismisses it.
                    alertDialogBuilder.setMessage(if (pref.getString("language", "0") == "0") R.string.confirm_password_correctly else R.string.confirm_password_correctly_esp)
                            .setCancelable(false).setNeutralButton(activity!!.resources.getString(if (pref.getString("language", "0") == "0") R.string.ok else R.string.ok_esp), DialogInterface.OnClickListener { dialog, id -> dialog.cancel() })
                    val alert = alertDialogBuilder.create()
                    alert.show()
                }


            } else {
                Toast.makeText(context, if (pref.getString("language", "0") == "0") R.string.enter_valid_data_for_fields else R.string.enter_valid_data_for_fields_esp, Toast.LENGTH_SHORT).show()
            }
        }

        val back = view.findViewById<ImageView>(R.id.back)
        back.setOnClickListener {
            // No transaction is started while the activity is finishing.
            if (!activity!!.isFinishing) {
                val tag_help = HomeActivity.TAG_HELP
                val fragmentManager = fragmentManager
                val fragmentTransaction = fragmentManager!!.beginTransaction()
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                // Replaces whatever is in the frame container with a new help fragment under the
                // TAG_HELP tag, and the back stack entry lets the back key return here.
                fragmentTransaction.replace(R.id.frame, help(), tag_help)
                fragmentTransaction.addToBackStack(null)
                // Unlike commit(), this does not throw if the activity has already saved its
                // state, at the cost of that change possibly being lost on restore.
                fragmentTransaction.commitAllowingStateLoss()
            }
        }
        return view
    }


    override fun onDetach() {
        super.onDetach()
        try {
            // Uses reflection to clear the support Fragment's private mChildFragmentManager field
            // after detach. If the field is absent or cannot be set, the checked exception is
            // rethrown as a RuntimeException.
            val field = Fragment::class.java.getDeclaredField("mChildFragmentManager")
            field.isAccessible = true
            field.set(this, null)
        } catch (e: NoSuchFieldException) {
            throw RuntimeException(e)
        } catch (e: IllegalAccessException) {
            throw RuntimeException(e)
        }

    }


    /**
     * Takes the URL and POST body as its two string params and returns the server reply, or null
     * on failure.
     */
    class resetPasswordTask : AsyncTask<String, Void, String>(), DialogInterface.OnCancelListener {
        override fun onCancel(dialog: DialogInterface) {
            // Passing true lets the running request's thread be interrupted, and onPostExecute is
            // then not called.
            this@resetPasswordTask.cancel(true)
        }

        /**
         * url[0] is the full endpoint and url[1] the encoded body, matching the order
         * resetPassword passes them to execute.
         */
        override fun doInBackground(vararg url: String): String? {

            var reply: String? = null
            try {
                // The reply is also kept in the shared companion response; onPostExecute checks
                // its own result, so two tasks running at once do not see each other's reply.
                response = CustomHttpClient.executeHttpPost(url[0], url[1])
                reply = response
            } catch (e: Exception) {
                // Any exception is logged and swallowed, leaving reply null, which onPostExecute
                // treats as a failure.
                e.printStackTrace()
            }

            return reply
        }


        /**
         * Runs on the main thread, so it can build and show dialogs directly.
         */
        override fun onPostExecute(result: String?) {
            // No dialog can show on an activity that finished or was destroyed while the request
            // ran.
            if ((activity_context as Activity).let { it.isFinishing || it.isDestroyed }) return
            var errorFlag = true
            // A null or empty result skips the success branch, so errorFlag stays true and the
            // failure dialog is shown.
            if (result != null && result != "") {
                // Success is decided only by this substring in the reply; any other non-empty
                // reply still falls through to the failure dialog.
                if (result.contains("updated New password")) {
                    Log.d("changePassword", "Password changed successfully")
                    val alertDialogBuilder = AlertDialog.Builder(activity_context)
                    alertDialogBuilder.setMessage(if (pref.getString("language", "0") == "0") R.string.password_changed_successfully else R.string.password_changed_successfully_esp)
                            .setCancelable(false).setNeutralButton(activity_context!!.resources.getString(if (pref.getString("language", "0") == "0") R.string.ok else R.string.ok_esp), DialogInterface.OnClickListener { dialog, id -> dialog.cancel() })
                    val alert = alertDialogBuilder.create()
                    alert.show()
                    errorFlag = false
                }
            }
            // Exactly one dialog is shown per result: this one whenever the success branch above
            // did not clear the flag.
            if (errorFlag) {
                val alertDialogBuilder = AlertDialog.Builder(activity_context)
                alertDialogBuilder.setMessage(if (pref.getString("language", "0") == "0") R.string.reset_password_failed else R.string.reset_password_failed_esp)
                        .setCancelable(false).setNeutralButton(activity_context!!.resources.getString(if (pref.getString("language", "0") == "0") R.string.ok else R.string.ok_esp), DialogInterface.OnClickListener { dialog, id -> dialog.cancel() })
                val alert = alertDialogBuilder.create()
                alert.show()
            }


        }
    }


    companion object {
        private val TAG = "ChangePassword"

        /**
         * Shared across all instances and set by onCreateView; a later onCreateView overwrites the
         * values for any task still running.
         */
        var activity_context: Context? = null
        var response = ""
        lateinit var dbHelper: DatabaseHelper
        lateinit var new_password_str: String
        lateinit var confirm_new_password_str: String
        lateinit var old_password_str: String

        lateinit var changePassword_title: TextView
        lateinit var connectivityManager: ConnectivityManager
        lateinit var pref: SharedPreferences

        /**
         * Builds the change-password request from the companion state and starts it
         * asynchronously; it returns at once, and the result surfaces only through the task's
         * dialogs.
         */
        fun resetPassword() {
            val path: String

            // The endpoint path itself also depends on the language setting, so the two languages
            // may reach different server paths.
            if (pref.getString("language", "0") == "0")
                path = activity_context!!.resources.getString(R.string.change_password_url)
            else
                path = activity_context!!.getString(R.string.change_password_url_esp)

            var url_changePassword: String? = null
            try {
                // The base comes from the currentServer preference; if that is unset, the default
                // "" leaves only the relative path.
                url_changePassword = pref.getString("currentServer", "")!! + path
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            val values = ArrayList<Pair<String, String>>()

            values.add(Pair("operation", "changePassword"))
            // The auth code read from the database helper identifies the account alongside the old
            // and new passwords.
            values.add(Pair("authcode", dbHelper.getAuthcode()))
            values.add(Pair("oldpassword", old_password_str))
            values.add(Pair("newpassword", new_password_str))
            val post = CreatePostString.createPostString(values)
            val task = resetPasswordTask()
            // execute passes the URL first and the body second, the order doInBackground reads
            // them.
            task.execute(url_changePassword, post)
        }
    }


}
