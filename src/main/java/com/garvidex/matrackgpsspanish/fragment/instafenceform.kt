/*
 * Shows a driver picker filled from the "drivers" JSON array in shared preferences. Submit saves
 * the chosen name under "driver", then replaces the R.id.frame content with an instafence
 * fragment, which reads that key and sends the request. Arriving from another screen clears the
 * stored driver first, and returning to this same screen keeps it. If the list is missing, empty
 * or unparsable, a dialog asks the user to log in again instead of filling the spinner.
 */
package com.garvidex.matrackgpsspanish.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView

import com.garvidex.matrackgpsspanish.R
import com.garvidex.matrackgpsspanish.activity.HomeActivity
import com.garvidex.matrackgpsspanish.db.DatabaseHelper

import org.json.JSONArray
import org.json.JSONException

class instafenceform : Fragment() {

    /**
     * Holds getContext() as it was at view creation, and later calls in this fragment go through
     * this copy.
     */
    internal var context: Context? = null
    var driver_str = ""
    internal lateinit var dbHelper: DatabaseHelper
    lateinit var pref: SharedPreferences
    lateinit var editor : SharedPreferences.Editor


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.instafenceform, container, false)
        context = getContext()
        dbHelper = DatabaseHelper()

        pref = context!!.getSharedPreferences("DataStore", Context.MODE_PRIVATE)
        editor = pref.edit()

        // The driver is reset only when curfile names another screen. The commit below runs either
        // way.
        val curfile = pref.getString("curfile", "")
        if (curfile == null || !HomeActivity.equalStrings(curfile, "instafenceform")) {
            editor.putString("driver","")
            editor.putString("curfile", "instafenceform")
        }
        editor.commit()

        insta_title = view.findViewById<TextView>(R.id.insta_title)
        driver_title = view.findViewById<TextView>(R.id.driver_title)
        submit  = view.findViewById<Button>(R.id.submit)

        insta_title!!.setText(R.string.nav_instafence_esp)
        driver_title!!.setText(R.string.driver_esp)
        submit.setText(R.string.submit_insta_esp)

        val driverSpinner = view.findViewById<Spinner>(R.id.selectDriver_text)
        driverSpinner.setSelection(0)

        // Each element goes through toString, so a stored array such as ["Ann",7] gives the
        // entries "Ann" and "7".
        val driverJSON = pref.getString("drivers","")
        var driverArray: Array<String>? = null
        // A blank string or a JSONException leaves driverArray null, which leads to the dialog
        // branch.
        if (driverJSON != null && driverJSON != "")
        try {
            val driverJSONArray = JSONArray(driverJSON)
            driverArray = Array(driverJSONArray.length(),{index -> driverJSONArray.get(index).toString()})
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // An array that parsed but holds no elements is treated the same as a failed parse.
        if (driverArray != null && driverArray.size > 0) {
            val dataAdapter = ArrayAdapter(context!!,R.layout.spinner_item,driverArray)
            dataAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown)
            driverSpinner.adapter = dataAdapter

            driverSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                    // driver_str is set only by a selection event; until then submit sends it
                    // empty.
                    driver_str = parent.getItemAtPosition(pos).toString()
                }
                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }
        }
        else {
            // In this branch the spinner gets no adapter, so driver_str stays empty and submit
            // would still store an empty driver.
            val alertDialogBuilder_app = AlertDialog.Builder(activity)
            alertDialogBuilder_app.create()
            alertDialogBuilder_app.setTitle(R.string.data_sync_issue_esp)
            alertDialogBuilder_app.setMessage(R.string.re_login_and_try_again_esp)
            alertDialogBuilder_app.setNeutralButton(activity!!.resources.getString(R.string.ok_esp), DialogInterface.OnClickListener {
                dialogInterface: DialogInterface, which: Int -> dialogInterface.dismiss()
            })
            alertDialogBuilder_app.show()
        }
        editor.commit()

        submit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                // This must be committed before the transaction, because instafence reads "driver"
                // in its own onCreateView.
                editor.putString("driver",driver_str)
                editor.commit()

                val obj_insta: Fragment
                val fn_insta: FragmentManager?
                val ft_insta: FragmentTransaction?
                obj_insta = instafence()
                fn_insta = fragmentManager
                ft_insta = fn_insta!!.beginTransaction()
                ft_insta.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                // The same TAG_INSTA value is written to CURRENT_TAG and used as the fragment tag
                // in the replace below.
                editor.putString("CURRENT_TAG", HomeActivity.TAG_INSTA)
                editor.commit()
                ft_insta.replace(R.id.frame, obj_insta, HomeActivity.TAG_INSTA)
                // This lets the replace go ahead even after the activity has saved its state, at
                // the cost that the change may be lost if that state is restored.
                ft_insta.commitAllowingStateLoss()
            }
        })
        return view
    }

    companion object {
        /**
         * These are static slots shared by all instances, and each onCreateView overwrites them
         * with its own views.
         */
        var driver_title: TextView? = null
        var insta_title: TextView? = null
        lateinit var submit: Button
    }
}
