/*
 * Shows a travel log form that collects a start date, an end date, a data point and a driver, then
 * opens the travellog screen, passing the choices through the "DataStore" SharedPreferences.
 * onCreateView does all the work: it picks the plain string resources when the "language"
 * preference is "0" and the _esp ones otherwise, fills both date fields with today's date, loads
 * data points from a string array and drivers from a JSON array saved under "drivers", and
 * attaches the listeners. The date pickers write startdate and enddate as soon as a date is set.
 * The submit listener writes datapoint and driver just before it replaces the fragment.
 */
package com.garvidex.matrackgpsspanish.fragment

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
 * Form state lives in the preference editor and in dataPoint_str and driver_str. The spinner
 * listeners set those two fields, and the submit listener reads them.
 */
class travellogform : Fragment() {
    /**
     * Assigned from getContext() at the start of onCreateView and null before that. Every later
     * use unwraps it with !!.
     */
    internal var context: Context? = null
    lateinit var pref: SharedPreferences
    lateinit var editor: SharedPreferences.Editor

    internal lateinit var dbHelper: DatabaseHelper
    internal lateinit var datePickerDialog: DatePickerDialog
    /**
     * Assigned only by the data point spinner's selection callback. Submit reads it, so submit
     * depends on that callback having run at least once.
     */
    internal lateinit var dataPoint_str: String
    /**
     * Stays empty when the driver list cannot be loaded, because no driver listener is attached in
     * that case.
     */
    internal var driver_str = ""

    /**
     * These views are shared by every instance of the class. Each onCreateView call overwrites
     * them with the widgets of its own inflated layout.
     */
    companion object {
        lateinit var submit: Button
        var travellog_title: TextView? = null
        var start_date_title: TextView? = null
        var end_date_title: TextView? = null
        var driver_title: TextView? = null
        var datapoint_title: TextView? = null
        private var TAG = "Travellog1-dateRange"
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.travellog1, container, false)

        this.context = getContext()
        dbHelper = DatabaseHelper()
        // The same preference file holds the language flag, the driver list, curfile and
        // CURRENT_TAG, which this form reads or writes.
        pref = context!!.getSharedPreferences("DataStore", Context.MODE_PRIVATE)
        editor = pref.edit()

        travellog_title = view.findViewById<TextView>(R.id.travellog_title)
        start_date_title = view.findViewById<TextView>(R.id.start_date_title)
        end_date_title = view.findViewById<TextView>(R.id.end_date_title)
        driver_title = view.findViewById<TextView>(R.id.driver_title)
        datapoint_title = view.findViewById<TextView>(R.id.datapoint_title)
        submit= view.findViewById<Button>(R.id.submit)

        // Each title reads "language" separately. Any value other than "0", or a missing key read
        // as "0", selects the matching resource pair.
        travellog_title!!.setText( if (pref.getString("language", "0") == "0") R.string.travellog else R.string.travellog_esp )
        start_date_title!!.setText( if (pref.getString("language", "0") == "0") R.string.start_date else R.string.start_date_esp )
        end_date_title!!.setText( if (pref.getString("language", "0") == "0") R.string.end_date else R.string.end_date_esp )
        driver_title!!.setText( if (pref.getString("language", "0") == "0") R.string.driver else R.string.driver_esp )
        datapoint_title!!.setText( if (pref.getString("language", "0") == "0") R.string.datapoint else R.string.datapoint_esp )
        submit.setText( if (pref.getString("language", "0") == "0") R.string.submit else R.string.submit_esp )

        // Clear the saved form values unless this form was the last one shown
        if (pref.getString("curfile", "") == null || !HomeActivity.equalStrings(pref.getString("curfile", "")!!,"travellogform") ) {
            editor.putString("startdate", "");
            editor.putString("enddate", "");
            editor.putString("datapoint", "");
            editor.putString("driver", "");
            editor.putString("curfile", "travellogform");
        }
        // The commit runs whether or not the block cleared anything, so curfile is written before
        // any picker can read the date keys.
        editor.commit();

            val startDateTextView = view.findViewById<TextView>(R.id.startDate_text)
            val endDateTextView = view.findViewById<TextView>(R.id.endDate_text)
            val datapointspinner = view.findViewById<Spinner>(R.id.selectDatapoint_text)
            // Both selections are set before an adapter exists. The selection that counts is the
            // one the spinner reports after its adapter is attached further down.
            datapointspinner.setSelection(0)
            val driverspinner = view.findViewById<Spinner>(R.id.selectDriver_text)
            driverspinner.setSelection(0)

            startDateTextView.setOnClickListener(object : View.OnClickListener {
                // These fields belong to the anonymous listener, so they persist between clicks.
                // They start at the current date and are replaced by the saved startdate when one
                // exists.
                internal lateinit var dt: String
                internal var c = Calendar.getInstance()
                internal var year = c.get(Calendar.YEAR)
                internal var month = c.get(Calendar.MONTH)
                internal var day = c.get(Calendar.DAY_OF_MONTH)

                override fun onClick(view: View) {

                    if( pref.getString("startdate", "") != null && pref.getString("startdate", "") !=="") {
                        // The saved text is split on "/". With language "0" the parts are read as
                        // M/D/Y, otherwise as D/M/Y, so "4/9/Y" gives month 4 and day 9 in the
                        // first case and month 9 and day 4 in the second.
                        val datearray = pref.getString("startdate", "")!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        day = Integer.parseInt( if (pref.getString("language", "0") == "0") datearray[1] else datearray[0] )
                        month = Integer.parseInt( if (pref.getString("language", "0") == "0") datearray[0] else datearray[1] )
                        year = Integer.parseInt(datearray[2])
                    }
                    // The parsed month is 1-based text, so month - 1 converts it to the 0-based
                    // month the picker expects.
                    datePickerDialog = DatePickerDialog(
                            context!!,
                            R.style.datepicker,

                            DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
                                val date = Date()

                                // The callback's month is already 0-based and goes to Calendar.set
                                // unchanged. The time of day is kept from the moment of selection.
                                val calendar = Calendar.getInstance()
                                calendar.set(year, month, dayOfMonth)
                                date.time = calendar.time.time

                                // The pattern comes from a language-specific resource. The click
                                // handler above splits this output on "/", so the pattern's
                                // separators and field order must match that parsing.
                                val sdf = SimpleDateFormat( getString( if (pref.getString("language", "0") == "0") R.string.date_format else R.string.date_format_esp) )

                                dt = sdf.format(date)
                                startDateTextView.text = dt
                                // Saving the shown text lets the next click reopen the picker on
                                // the chosen date.
                                editor.putString("startdate", startDateTextView.text.toString());
                                editor.commit();
                                Log.d("Selected Date", dt)
                            },

                            year, month - 1, day
                    )

                    val datePicker = datePickerDialog.datePicker
                    datePicker.maxDate = Date().time // Maximum date is current date, means it won't allow the future date to be selected
                    datePickerDialog!!.show()
                }
            })

                // Mirrors the start date listener, but reads and writes the enddate key.
                endDateTextView.setOnClickListener(object : View.OnClickListener {
                    internal lateinit var dt: String
                    internal var c = Calendar.getInstance()
                    internal var year = c.get(Calendar.YEAR)
                    internal var month = c.get(Calendar.MONTH)
                    internal var day = c.get(Calendar.DAY_OF_MONTH)

                    override fun onClick(view: View) {

                        if( pref.getString("enddate", "") != null && pref.getString("enddate", "") !=="") {
                            val datearray = pref.getString("enddate", "")!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            day = Integer.parseInt( if (pref.getString("language", "0") == "0") datearray[1] else datearray[0] )
                            month = Integer.parseInt( if (pref.getString("language", "0") == "0") datearray[0] else datearray[1] )
                            year = Integer.parseInt(datearray[2])
                        }

                        // Applies the same 1-based to 0-based month shift as the start picker.
                        datePickerDialog = DatePickerDialog(
                                context!!,
                                R.style.datepicker,

                                DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
                                    val date = Date()

                                    val calendar = Calendar.getInstance()
                                    calendar.set(year, month, dayOfMonth)
                                    date.time = calendar.time.time

                                    val sdf = SimpleDateFormat(getString( if (pref.getString("language", "0") == "0") R.string.date_format else R.string.date_format_esp))
                                    dt = sdf.format(date)
                                    endDateTextView.text = dt
                                    editor.putString("enddate", endDateTextView.text.toString());
                                    editor.commit();

                                    Log.d("Selected Date", dt)
                                },
                                year, month - 1, day
                        )

                        val datePicker = datePickerDialog.datePicker
                        datePicker.maxDate = Date().time // Maximum date is current date, means it won't allow the future date to be selected
                        datePickerDialog!!.show()
                    }
                })

                // Both fields default to today, formatted with the same language-specific pattern
                // the pickers use.
                val date = Date()
                val sdf = SimpleDateFormat( getString( if (pref.getString("language", "0") == "0") R.string.date_format else R.string.date_format_esp))
                val dt = sdf.format(date)
                Log.d(TAG, dt)
                endDateTextView.text = dt
                startDateTextView.text = dt


                // The data point labels come from a language-specific string array. The chosen
                // label text itself is what gets stored on submit.
                val datapointsArray = resources.getStringArray( if (pref.getString("language", "0") == "0") R.array.datapoints else R.array.datapoints_esp)
                val datapointAdapter = ArrayAdapter(context!!, R.layout.spinner_item, datapointsArray)
                datapointAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown)


                datapointspinner.adapter = datapointAdapter
                // The spinner also reports its initial selection (position 0) after layout, and
                // that report is what first fills dataPoint_str.
                datapointspinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                        dataPoint_str = adapterView.getItemAtPosition(position).toString()
                    }

                    override fun onNothingSelected(adapterView: AdapterView<*>) {

                    }
                }




            // The driver names come from the "drivers" preference, expected to hold a JSON array
            // of values.
            var drivers: Array<String?>? = null
            val savedDrivers = pref.getString("drivers", "")
            if (savedDrivers != null && savedDrivers !== "") {
                try {
                    // If parsing throws in the JSONArray constructor, drivers stays null. If it
                    // throws later, the array keeps null entries for the unread positions.
                    val arr = JSONArray(savedDrivers)
                    drivers = arrayOfNulls<String>(arr.length())
                    for (i in 0 until arr.length()) {
                        // Each element is converted with toString, so numbers or nested JSON end
                        // up as their text form.
                        drivers[i] = arr.get(i).toString()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }

            // An empty or missing list leaves the driver spinner without an adapter, so driver_str
            // stays empty and submit stores no driver.
            if (drivers != null && drivers.size > 0) {
                val driverAdapter = ArrayAdapter(context!!, R.layout.spinner_item, drivers)
                driverAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown)

                driverspinner.adapter = driverAdapter
                // driver_str, like dataPoint_str, is set by the initial selection callback.
                driverspinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                        driver_str = adapterView.getItemAtPosition(position).toString()
                    }

                    override fun onNothingSelected(adapterView: AdapterView<*>) {

                    }
                }
            } else {
                Log.w(TAG, "home.Name is null")

                // The dialog only informs the user. The form stays open without a driver adapter.
                val alertDialog = AlertDialog.Builder(activity)
                alertDialog.create()
                alertDialog.setTitle(if (pref.getString("language", "0") == "0") R.string.data_sync_issue else R.string.data_sync_issue_esp)
                alertDialog.setMessage(if (pref.getString("language", "0") == "0") R.string.re_login_and_try_again else R.string.re_login_and_try_again_esp)
                alertDialog.setNeutralButton(activity!!.resources.getString( if (pref.getString("language", "0") == "0") R.string.ok else R.string.ok_esp )) { dialog, which ->

                    dialog.dismiss()
                }

                alertDialog.show()
            }
            // Both text views hold today's formatted date at this point, so both keys receive the
            // same value and the pickers first open on today.
            editor.putString("startdate", endDateTextView.text.toString());
            editor.putString("enddate", startDateTextView.text.toString());
            editor.commit();


        val backbtn = view.findViewById<ImageView>(R.id.back)
        // Returns to the reports fragment in the shared frame container.
        backbtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val fragment = reports()
                val fm = fragmentManager
                val fragmentTransaction = fm!!.beginTransaction()
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)

                // Stores the same tag that is passed to replace, so the preference records which
                // fragment is now shown.
                editor.putString("CURRENT_TAG", HomeActivity.TAG_REPORTS);
                editor.commit();
                fragmentTransaction.replace(R.id.frame, fragment, HomeActivity.TAG_REPORTS)
                // commitAllowingStateLoss does not throw when the activity has already saved its
                // state, but the change may be lost if that state is restored.
                fragmentTransaction.commitAllowingStateLoss()
            }
        })


        submit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Matching against the empty regex is true only when the text is completely empty.
                if ((startDateTextView.getText().toString()).matches("".toRegex()) || (endDateTextView.getText().toString()).matches("".toRegex()) ) {
                    // Each slot stays empty unless its field is missing. The message then shows
                    // only the labels of the missing dates.
                    var missingFields = arrayListOf<String>( "","" )
                    if( startDateTextView.getText().toString().matches("".toRegex()) ) {
                        missingFields.set(0,getString( if (pref.getString("language", "0") == "0") R.string.start_date else R.string.start_date_esp) )
                    }
                    if( endDateTextView.getText().toString().matches("".toRegex()) ) {
                        missingFields.set(1,getString( if (pref.getString("language", "0") == "0") R.string.end_date else R.string.end_date_esp) )
                    }

                    val alertDialog = AlertDialog.Builder(context).create()
                    // Html.fromHtml turns the br tags into line breaks, so each missing label
                    // appears on its own line.
                    alertDialog.setMessage(Html.fromHtml(getContext()!!.resources.getString( if (pref.getString("language", "0") == "0") R.string.please_fill_values else R.string.please_fill_values_esp) + ": <br>"+missingFields[0].toString() +"<br>"+ missingFields[1].toString()))
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, activity!!.resources.getString( if (pref.getString("language", "0") == "0") R.string.ok else R.string.ok_esp ), DialogInterface.OnClickListener { dialog, id ->
                        dialog.dismiss()
                    })
                    alertDialog.show()
                } else {

                    // The dates are not written here, because the pickers and the block after the
                    // driver setup already stored them under startdate and enddate.
                    editor.putString("datapoint", dataPoint_str);
                    editor.putString("driver", driver_str);
                    editor.commit();

                    // The travellog fragment is tagged and recorded in CURRENT_TAG the same way
                    // the back button does for reports.
                    val fragment = travellog()
                    val fm = fragmentManager
                    val fragmentTransaction = fm!!.beginTransaction()
                    fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)

                    editor.putString("CURRENT_TAG", HomeActivity.TAG_TRAVELLOG);
                    editor.commit();
                    fragmentTransaction.replace(R.id.frame, fragment, HomeActivity.TAG_TRAVELLOG)
                    fragmentTransaction.commitAllowingStateLoss()

                }
            }
        })
        return view
    }


}
