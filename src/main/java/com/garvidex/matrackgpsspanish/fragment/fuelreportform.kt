/*
 * Shows a form for choosing a date range and a driver, then opens the fuel report screen or goes
 * back to the reports screen. Labels are picked between plain and _esp string resources by the
 * "language" preference, where "0" selects the plain ones. Picked dates and driver are written to
 * the "DataStore" shared preferences and committed; no arguments are passed to the next fragment.
 * The two date fields share one dialog reference and read back their last stored value on each
 * click. The driver list comes from a JSON array stored under "drivers".
 */
package com.garvidex.matrackgpsspanish.fragment

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import com.garvidex.matrackgpsspanish.R
import com.garvidex.matrackgpsspanish.activity.HomeActivity
import com.garvidex.matrackgpsspanish.db.DatabaseHelper

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import org.json.JSONArray
import org.json.JSONException

/**
 * Form fragment; the only state it hands on is the preference keys startdate, enddate, driver,
 * curfile and CURRENT_TAG.
 */
class fuelreportform : Fragment() {

    /**
     * Set in onCreateView before any listener can run; every write through editor is followed by
     * commit(), which writes synchronously.
     */
    lateinit var pref: SharedPreferences
    lateinit var editor: SharedPreferences.Editor

    /**
     * Driver name chosen in the spinner; it changes only in the spinner listener and is saved
     * under "driver" on submit.
     */
    internal var driver_str = ""

    /**
     * Rebuilt on each date-field click, so it holds whichever field was opened last.
     */
    internal lateinit var datePickerDialog: DatePickerDialog

    internal lateinit var dbHelper:DatabaseHelper

    /**
     * Builds the whole form and wires every listener; the rest of the class has no other methods.
     */
    @SuppressLint("WrongViewCast")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fuelreport1, container, false)
        dbHelper= DatabaseHelper()

        pref=context!!.getSharedPreferences("DataStore", Context.MODE_PRIVATE)
        editor=pref.edit()


        // These views go into companion-object fields, so they are shared by every instance of
        // this fragment.
        fuel_title = view.findViewById<TextView>(R.id.fuel_title)
        start_date_title=view.findViewById<TextView>(R.id.start_date_title)
        end_date_title=view.findViewById<TextView>(R.id.end_date_title)
        driver_title=view.findViewById<TextView>(R.id.driver_title)
        submit=view.findViewById<Button>(R.id.submit)

        fuel_title!!.setText( if (pref.getString("language","0")=="0") R.string.fuel else R.string.fuel_esp )
        start_date_title!!.setText( if (pref.getString("language","0")=="0") R.string.start_date else R.string.start_date_esp )
        end_date_title!!.setText( if (pref.getString("language","0")=="0") R.string.end_date else R.string.end_date_esp )
        driver_title!!.setText( if (pref.getString("language","0")=="0") R.string.driver else R.string.driver_esp )

        submit.setText( if (pref.getString("language","0")=="0") R.string.submit else R.string.submit_esp )

        val startDateText = view.findViewById<TextView>(R.id.startDate_text)
        val endDateText = view.findViewById<TextView>(R.id.endDate_text)

        // Entering this form from another screen clears the stored dates and driver and marks it
        // as the current form. Re-entering keeps them.
        val curfile=pref.getString("curfile","")
        if(curfile==null||!(HomeActivity.equalStrings(curfile,"fuelreportform") ) ) {
            editor.putString("startdate", "")
            editor.putString("enddate", "")
            editor.putString("driver", "")
            editor.putString("curfile", "fuelreportform")

        }
        // Commits even when nothing was put, which does no harm.
        editor.commit()

        // day, month and year default to today when the listener is created. A click overwrites
        // them from the stored start date, and they then stay in effect for later clicks.
        startDateText.setOnClickListener(object : View.OnClickListener {
            var c = Calendar.getInstance()
            var day = c.get(Calendar.DAY_OF_MONTH)
            var month = c.get(Calendar.MONTH)
            var year = c.get(Calendar.YEAR)
            lateinit var dt:String
            override fun onClick(v: View) {


                // The stored text is split on "/" and its field order depends on the language.
                // With language "0", fields [0] and [1] are month and day; otherwise they are day
                // and month. Field [2] is always the year. A non-numeric or short value throws
                // here.
                if (!(pref.getString("startdate","")==null||pref.getString("startdate","")=="")) {
                    val startdate= pref.getString("startdate","")!!
                    val dateArray = startdate.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // Example: with language "0" and a first field of 3, month becomes 3, and the
                    // picker below opens on month 2.
                    day = if(pref.getString("language","0")=="0") dateArray[1].toInt() else dateArray[0].toInt()
                    month = if(pref.getString("language","0")=="0")  dateArray[0].toInt() else dateArray[1].toInt()
                    year = dateArray[2].toInt()
                }

                // the picker takes a zero-based month
                datePickerDialog = DatePickerDialog(context!!, R.style.datepicker,
                        DatePickerDialog.OnDateSetListener() { view, year, month, dayOfMonth ->
                            Log.d("Selected Date", "${dayOfMonth} ${month} ${year}")
                            // The lambda's year, month and dayOfMonth hide the listener fields.
                            // Calendar.set takes the same zero-based month the picker returns, so
                            // no shift is needed here.
                            val date=Date()
                            val cal = Calendar.getInstance()
                            cal.set(year, month, dayOfMonth)
                            date.setTime(cal.time.time)
                            // Uses the same language-dependent format pattern as the split above,
                            // so a stored value can be parsed back on the next click.
                            val sdf = SimpleDateFormat( getString( if(pref.getString("language","0")=="0") R.string.date_format else R.string.date_format_esp) )
                            dt=sdf.format(date)
                            startDateText.setText(dt)
                            // Stores the displayed text, not a timestamp, so the stored value
                            // always matches what the field shows.
                            editor.putString("startdate",startDateText.text.toString())


                            editor.commit()
                            Log.d("Selected Date", dt)
                        }, year, month - 1, day
                )
                // Dates after the current moment cannot be picked.
                datePickerDialog.getDatePicker().setMaxDate(Date().time)
                datePickerDialog.show()

            }
        })

        // Mirrors the start-date listener, but reads and writes the "enddate" key and endDateText.
        endDateText.setOnClickListener(object : View.OnClickListener {
            var c = Calendar.getInstance()
            var day = c.get(Calendar.DAY_OF_MONTH)
            var month = c.get(Calendar.MONTH)
            var year = c.get(Calendar.YEAR)
            lateinit var dt:String
            override fun onClick(v: View) {

                if (!(pref.getString("enddate","")==null||pref.getString("enddate","")=="")) {
                    val enddate= pref.getString("enddate","")!!
                    val dateArray = enddate.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    day = if(pref.getString("language","0")=="0") dateArray[1].toInt() else dateArray[0].toInt()
                    month = if(pref.getString("language","0")=="0")  dateArray[0].toInt() else dateArray[1].toInt()
                    year = dateArray[2].toInt()
                }

                // the picker takes a zero-based month
                datePickerDialog = DatePickerDialog(context!!, R.style.datepicker,
                        DatePickerDialog.OnDateSetListener() { view, year, month, dayOfMonth ->
                            Log.d("Selected Date", "${dayOfMonth} ${month} ${year}")
                            val date=Date()
                            val cal = Calendar.getInstance()
                            cal.set(year, month, dayOfMonth)
                            date.setTime(cal.time.time)
                            val sdf = SimpleDateFormat(getString(if(pref.getString("language","0")=="0") R.string.date_format else R.string.date_format_esp))
                            dt=sdf.format(date)
                            endDateText.setText(dt)
                            editor.putString("enddate",endDateText.text.toString())


                            editor.commit()
                            Log.d("Selected Date", dt)
                        }, year, month - 1, day
                )
                datePickerDialog.getDatePicker().setMaxDate(Date().time)
                datePickerDialog.show()

            }
        })

        // Today's date in the active language's format. It fills both fields and is stored as the
        // starting range below.
        val date=Date()
        val sdf = SimpleDateFormat(getString(if(pref.getString("language","0")=="0") R.string.date_format else R.string.date_format_esp))
        val curDt=sdf.format(date)

        Log.d(TAG,curDt)
        endDateText.setText(curDt)
        startDateText.setText(curDt)
        val driverSpinner = view.findViewById<Spinner>(R.id.selectDriver_text)
        driverSpinner.setSelection(0)
        // Each element of the stored JSON array becomes one spinner entry through toString().
        val list = pref.getString("drivers","")
        var driver:Array<String?>? = null
        if (!(list==null||list=="")) {
            try {
                // A malformed string throws JSONException here, which is only printed. driver then
                // stays null and the dialog branch runs.
                val jsonArray = JSONArray(list)
                driver = arrayOfNulls<String>(jsonArray.length())
                for (i in driver.indices) {
                    driver[i] = jsonArray.get(i).toString()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        // With no drivers, the spinner gets no adapter and driver_str stays empty. The dialog
        // asks the user to log in again.
        if (!(driver == null || driver.size <= 0)) {

            // Applied only when at least one driver was parsed.
            val adapter = ArrayAdapter(
                    context!!,
                    R.layout.spinner_item, driver
            )
            adapter.setDropDownViewResource(R.layout.spinner_item_dropdown)
            driverSpinner.adapter = adapter

            driverSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                        parent: AdapterView<*>, view: View?, position: Int,
                        id: Long
                ) {
                    // Qualified with the fragment label so the assignment reaches the fragment's
                    // field and not the anonymous listener.
                    this@fuelreportform.driver_str = parent.getItemAtPosition(position).toString()
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }

        } else {
            // Shows a one-button dialog; the form stays open and usable without a driver.
            Log.w(TAG, "home.Name is null")
            val builder = AlertDialog.Builder(activity as Context)

            builder.create()
            builder.setTitle(if (pref.getString("language", "0") == "0") R.string.data_sync_issue else R.string.data_sync_issue_esp)
            builder.setMessage(if (pref.getString("language", "0") == "0") R.string.re_login_and_try_again else R.string.re_login_and_try_again_esp)


            val resources = activity!!.getResources()
            builder.setNeutralButton(
                    resources.getString(if (pref.getString("language", "0") == "0") R.string.ok else R.string.ok_esp),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {

                            dialog.dismiss()

                        }
                    })

            builder.show()

        }

        // Runs after the curfile reset above, so both dates are stored as today whenever the form
        // is built, whatever was stored before.
        editor.putString("startdate",curDt)
        editor.putString("enddate",curDt)

        editor.commit()

        val fuel_back = view.findViewById<ImageView>(R.id.back)
        // Back returns to the reports fragment in the same container and records its tag first.
        // The tag is committed before the transaction.
        fuel_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                val reportsFragment = reports()

                val fm = fragmentManager!!
                val ft = fm.beginTransaction()
                ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)

                editor.putString("CURRENT_TAG", HomeActivity.TAG_REPORTS)
                editor.commit()
                ft.replace(R.id.frame, reportsFragment, HomeActivity.TAG_REPORTS)
                // Allows the replace even after the activity's state has been saved, at the cost
                // of that change possibly being lost on restore.
                ft.commitAllowingStateLoss()

            }
        })



        submit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {



                // An empty regex matches only the empty string, so this is true only when a date
                // field is blank. The `or` evaluates both sides.
                if ((startDateText.text.toString().matches("".toRegex()) ) or (endDateText.text.toString().matches("".toRegex()) )) {


                    // Two fixed slots, start then end. A filled field leaves its slot empty, so
                    // the message lists only the missing labels.
                    val required = ArrayList<String>()
                    required.add("")
                    required.add("")

                    if (startDateText.text.toString().matches("".toRegex()) ) {

                        required[0]=(if(pref.getString("language","0")=="0") getString(R.string.start_date) else getString(R.string.start_date_esp) )
                    }

                    if (endDateText.text.toString().matches("".toRegex()) ) {

                        required[1]=(if(pref.getString("language","0")=="0") getString(R.string.end_date) else getString(R.string.end_date_esp) )
                    }

                    val alertDialog = AlertDialog.Builder(getContext()).create()
                    // Html.fromHtml turns the <br> tags into line breaks in the dialog.
                    alertDialog.setMessage( Html.fromHtml(context!!.resources.getString(
                            if (pref.getString("language", "0") == "0") R.string.please_fill_values else R.string.please_fill_values_esp) + ": <br>" +
                            required.get(0) + "<br>" +
                            required.get(1)))

                    val resources = activity!!.getResources()
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                            resources.getString(if (pref.getString("language", "0") == "0") R.string.ok else R.string.ok_esp),
                            object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    dialog.dismiss()
                                }
                            })
                    alertDialog.show()
                }
                else {

                    // The dates are already stored by the pickers or by the setup above; only the
                    // driver is added here.
                    editor.putString("driver",driver_str)
                    editor.commit()
                    val fuelReport = fuelreport()

                    val fm = fragmentManager!!
                    val ft = fm.beginTransaction()
                    ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)


                    // CURRENT_TAG is committed before the fragment is replaced, matching the tag
                    // passed to replace.
                    editor.putString("CURRENT_TAG", HomeActivity.TAG_FUELREPORT)
                    editor.commit()

                    ft.replace(R.id.frame, fuelReport, HomeActivity.TAG_FUELREPORT)
                    ft.commitAllowingStateLoss()

                }

            }
        })


        return view

    }

    companion object {

        /**
         * Shared across instances, like the view fields below.
         */
        var context: Context? = null

        var fuel_title: TextView? = null
        var start_date_title: TextView? = null
        var end_date_title: TextView? = null
        var driver_title: TextView? = null
        /**
         * lateinit, so it must be assigned in onCreateView before submit is used.
         */
        lateinit var submit: Button

        /**
         * Log tag shared by this fragment's log calls.
         */
        private var TAG = "Fuel1-dateRange"




    }

}
