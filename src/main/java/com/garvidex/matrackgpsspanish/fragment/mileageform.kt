/*
 * Builds a form where the user picks a start date, an end date and a driver, and keeps those
 * choices in the "DataStore" shared preferences. onCreateView does all the wiring: it labels the
 * views by the "language" preference, puts today's date in both date fields, loads drivers from a
 * JSON array stored under "drivers", and attaches the listeners. Each date listener writes the
 * picked date back under "startdate" or "enddate". The spinner keeps the chosen name in
 * driver_str, and submit saves it under "driver" before swapping in the mileage fragment. The back
 * arrow swaps in the reports fragment instead, and both navigations record CURRENT_TAG before the
 * transaction.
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

class mileageform : Fragment() {

    /**
     * Cached from getContext() in onCreateView and used with !! by the date dialogs and the
     * adapter, so it must be set before any listener runs.
     */
    internal var context: Context? = null

    internal lateinit var dbHelper: DatabaseHelper
    /**
     * Holds the name last chosen in the spinner. It stays empty until a selection event arrives,
     * and only submit writes it to the preferences.
     */
    internal var driver_str = ""

    lateinit var pref: SharedPreferences
    lateinit var editor: SharedPreferences.Editor
    /**
     * Shared by both date fields and reassigned on every click, so it always holds the most
     * recently opened picker.
     */
    internal lateinit var datePickerDialog: DatePickerDialog

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view =inflater!!.inflate(R.layout.mileage1, container, false)
        var driverSpinner:Spinner


        context=getContext()
        dbHelper=DatabaseHelper()

        pref = context!!.getSharedPreferences("DataStore", Context.MODE_PRIVATE)
        editor = pref.edit()

        submit=view.findViewById<Button>(R.id.submit)
        mileage_title=view.findViewById<TextView>(R.id.mileage_title)
        start_date_title=view.findViewById<TextView>(R.id.start_date_title)
        end_date_title=view.findViewById<TextView>(R.id.end_date_title)
        driver_title=view.findViewById<TextView>(R.id.driver_title)
        // A "language" value of "0", which is also the default when the key is unset, picks the
        // base strings. Any other value picks the _esp variants, and the same test is repeated
        // throughout the file.
        mileage_title!!.setText(if (pref!!.getString("language","0")=="0") R.string.mileage else R.string.mileage_esp)
        start_date_title!!.setText(if (pref!!.getString("language","0")=="0") R.string.start_date else R.string.start_date_esp)
        end_date_title!!.setText(if (pref!!.getString("language","0")=="0") R.string.end_date else R.string.end_date_esp)
        driver_title!!.setText(if (pref!!.getString("language","0")=="0") R.string.driver else R.string.driver_esp)
        submit.setText(if (pref!!.getString("language","0")=="0") R.string.submit else R.string.submit_esp)

        // When curfile already names this form, the stored values are kept. Otherwise startdate,
        // enddate and driver are cleared and curfile is set to this form. Both date keys are
        // overwritten with today's date further down in either case, so only the driver reset has
        // a lasting effect.
        if (pref?.getString("curfile","") !=null && HomeActivity.equalStrings(pref.getString("curfile", "")!!,"mileageform"))
        {

        }
        else{

            editor.putString("startdate","")
            editor.putString("enddate","");
            editor.putString("driver","");
            editor.putString("curfile","mileageform")
        }
        editor.commit()

        val startDate= view.findViewById<TextView>(R.id.startDate_text)
        val endDate= view.findViewById<TextView>(R.id.endDate_text)

        startDate.setOnClickListener ( object : View.OnClickListener {

            // These fields belong to the listener object, which is created once per view. After a
            // stored date has been parsed, the fields keep those values for later clicks.
            internal var c = Calendar.getInstance()
            internal var day: Int = c.get(Calendar.DAY_OF_MONTH)
            internal var month: Int = c.get(Calendar.MONTH)
            internal var year: Int = c.get(Calendar.YEAR)
            internal lateinit var dt:String
            override fun onClick(v: View) {
                if (pref?.getString("startdate", "") !=null && pref?.getString("startdate", "") !== "" ){
                    // With language "0", parts "3", "15" and a year part give day 15 and month 3.
                    // Otherwise the first two parts swap roles. The picker below is then given
                    // month-1, which is 2, its 0-based March.
                    val split =pref.getString("startdate", "")!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    day=split[if (pref!!.getString("language","0")=="0") 1 else 0].toInt()
                    month=split[if (pref!!.getString("language","0")=="0")  0 else 1].toInt()
                    year=split[2].toInt()
                }

                // The callback's year, month and dayOfMonth parameters shadow the listener fields
                // of the same names. Only the preferences carry a picked date over to the next
                // click.
                datePickerDialog = DatePickerDialog(context!!, R.style.datepicker,DatePickerDialog.OnDateSetListener{
                    datePicker, year, month, dayOfMonth ->

                    Log.d("Selected Date",dayOfMonth.toString()+" "+month.toString()+" "+year.toString())
                    val date=Date()
                    val calendar = Calendar.getInstance()
                    // The picker reports a 0-based month, which Calendar.set takes as is;
                    // the time of day stays that of now.
                    calendar.set(year, month, dayOfMonth)
                    date.setTime(calendar.getTime().getTime())
                    // The output format is chosen by language, and the parse at the top of onClick
                    // expects "/" separators in that same order. Changing either date_format
                    // resource therefore means changing the index choice there as well.
                    val format = SimpleDateFormat(getString(if (pref!!.getString("language","0")=="0") R.string.date_format else R.string.date_format_esp))
                    val dateString = format.format(date)
                    dt=dateString
                    startDate.setText(dt)
                    // The exact text shown is what gets stored, so the next click reparses it.
                    editor.putString("startdate",startDate.text.toString())
                    editor.commit()

                    Log.d("Selected Date",dt)
                },year,month-1,day)
                val datePicker=datePickerDialog.getDatePicker()
                // Setting maxDate to the current time stops days after today from being picked.
                datePicker.maxDate= Date().time
                datePickerDialog.show()
            }
        })
        endDate.setOnClickListener ( object : View.OnClickListener {

            internal var c = Calendar.getInstance()
            internal var day: Int = c.get(Calendar.DAY_OF_MONTH)
            internal var month: Int = c.get(Calendar.MONTH)
            internal var year: Int = c.get(Calendar.YEAR)
            internal lateinit var dt:String
            override fun onClick(v: View) {
                // The split runs only when "enddate" is non-empty, and splits on "/", taking month
                // and day by position from the language setting and year from index 2.
                if (pref?.getString("enddate", "") !=null && pref?.getString("enddate", "") !== "" ){
                    val split =pref.getString("enddate", "")!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    day=split[if (pref!!.getString("language","0")=="0") 1 else 0].toInt()
                    month=split[if (pref!!.getString("language","0")=="0")  0 else 1].toInt()
                    year=split[2].toInt()
                }

                // Mirrors the start-date picker but reads and writes "enddate" and endDate. The
                // two copies must be changed together.
                datePickerDialog = DatePickerDialog(context!!, R.style.datepicker,DatePickerDialog.OnDateSetListener{
                    datePicker, year, month, dayOfMonth ->

                    Log.d("Selected Date",dayOfMonth.toString()+" "+month.toString()+" "+year.toString())
                    val date=Date()
                    val calendar = Calendar.getInstance()
                    calendar.set(year, month, dayOfMonth)
                    date.setTime(calendar.getTime().getTime())
                    val format = SimpleDateFormat(getString(if (pref!!.getString("language","0")=="0") R.string.date_format else R.string.date_format_esp))
                    val dateString = format.format(date)
                    dt=dateString
                    endDate.setText(dt)
                    editor.putString("enddate",endDate.text.toString())
                    editor.commit()

                    Log.d("Selected Date",dt)
                },year,month-1,day)
                val datePicker=datePickerDialog.getDatePicker()
                datePicker.maxDate= Date().time
                datePickerDialog.show()
            }
        })

        // Spinner element
        driverSpinner = view.findViewById<Spinner>(R.id.selectDriver_text)
        driverSpinner.setSelection(0)

        // Today is formatted the same way as the picker output, so the first click on either field
        // can parse it.
        val date= Date()
        val format = SimpleDateFormat(getString(if (pref!!.getString("language","0")=="0") R.string.date_format else R.string.date_format_esp))
        val dateString = format.format(date)
        Log.d(TAG, dateString)
        endDate.setText(dateString)
        startDate.setText(dateString)

        val driverJson=pref?.getString("drivers","")
        var drivers:Array<String>? = null
        if (driverJson != null && driverJson !== "" ){
            try{
                val jsonArray = JSONArray(driverJson)
                // Each element is turned into text with toString, so entries that are not strings
                // end up as their JSON text. A parse failure is only printed, which leaves drivers
                // null and leads to the dialog below.
                drivers = Array(jsonArray!!.length(),{i->jsonArray.get(i).toString()})}catch (e: JSONException) {
                e.printStackTrace()
            }}
        // With no drivers the spinner gets no adapter and no listener, so driver_str stays empty
        // and submit stores no driver.
        if (drivers==null || drivers.size<1){
            Log.w(TAG, "home.Name is null")
            // Shown when the stored list is missing, malformed or empty. Its only button dismisses
            // it, and the form stays open.
            val builder = AlertDialog.Builder(activity)
            builder.create()
            builder.setTitle(if (pref!!.getString("language","0")=="0") R.string.data_sync_issue else R.string.data_sync_issue_esp)
            builder.setMessage(if (pref!!.getString("language","0")=="0") R.string.re_login_and_try_again else R.string.re_login_and_try_again_esp)
            builder.setNeutralButton(activity!!.resources.getString(if (pref!!.getString("language","0")=="0") R.string.ok else R.string.ok_esp),
                    DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
            builder.show()
        }
        else{
            // The adapter shows the driver names in stored order, and each selection copies the
            // chosen name into driver_str.
            val adapter = ArrayAdapter(context!!,R.layout.spinner_item,drivers)
            adapter.setDropDownViewResource(R.layout.spinner_item_dropdown)
            driverSpinner.setAdapter(adapter)

            // Spinner click listener
            driverSpinner.setOnItemSelectedListener(object:AdapterView.OnItemSelectedListener{
                override fun onItemSelected(parent:AdapterView<*> , view: View?, position:Int, id:Long) {
                    driver_str = parent.getItemAtPosition(position).toString()
                }

                override fun onNothingSelected(parent:AdapterView<*>) {
                }
            })
        }
        // Runs on every view creation regardless of the curfile branch, so both keys end up
        // matching the text shown in the date fields.
        editor.putString("startdate",dateString)
        editor.putString("enddate",dateString)
        editor.commit()

        view.findViewById<ImageView>(R.id.back).setOnClickListener( object : View.OnClickListener{
            override fun onClick(v: View?) {

                val fragment= reports()

                val fragMan = getFragmentManager()
                val fragTransaction=fragMan!!.beginTransaction()
                fragTransaction.setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out)
                // CURRENT_TAG is committed before the replace, and it uses the same tag the
                // fragment is added under.
                editor.putString("CURRENT_TAG", HomeActivity.TAG_REPORTS);
                editor.commit();

                fragTransaction.replace(R.id.frame,fragment,HomeActivity.TAG_REPORTS)
                // commitAllowingStateLoss does not throw after the activity has saved its state,
                // but the change can then be lost if that state is restored.
                fragTransaction.commitAllowingStateLoss();
            }

        })

        submit.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {

                var missingFields: MutableList<String>
                // Matching the empty pattern succeeds only for empty text, so any text at all
                // counts as filled.
                if (startDate.text.toString().matches("".toRegex()) || endDate.text.toString().matches("".toRegex())) {

                    // The two slots are fixed, and only missing fields get a label. If only the
                    // end date is empty, the message reads the prompt, then a blank line, then the
                    // end-date label.
                    missingFields= mutableListOf()
                    missingFields.add("")
                    missingFields.add("")


                    if (startDate.text.toString().matches("".toRegex()))
                        missingFields.set(0,getString(if (pref!!.getString("language","0")=="0") R.string.start_date else R.string.start_date_esp))

                    if (endDate.text.toString().matches("".toRegex()))
                        missingFields.set(1,getString(if (pref!!.getString("language","0")=="0") R.string.end_date else R.string.end_date_esp))

                    val builder = AlertDialog.Builder(context).create()
                    // Html.fromHtml turns the <br> tags into line breaks in the dialog.
                    builder.setMessage(Html.fromHtml(getContext()!!.resources.getString(if (pref!!.getString("language","0")=="0") R.string.please_fill_values else R.string.please_fill_values_esp)+": <br>"+missingFields[0]+"<br>"+missingFields[1]))
                    builder.setButton(AlertDialog.BUTTON_NEUTRAL,activity!!.resources.getString(if (pref!!.getString("language","0")=="0") R.string.ok else R.string.ok_esp),
                            DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
                    builder.show();
                    // Returning here skips both the driver save and the navigation.
                    return
                }
                // This is empty when no driver list was loaded or when no selection event has
                // fired yet.
                editor.putString("driver",driver_str)
                editor.commit()

                val fragment= mileage()

                val fragMan = getFragmentManager()
                val fragTransaction=fragMan!!.beginTransaction()
                fragTransaction.setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out)
                editor.putString("CURRENT_TAG", HomeActivity.TAG_MILEAGE);
                editor.commit();

                fragTransaction.replace(R.id.frame,fragment,HomeActivity.TAG_MILEAGE)
                fragTransaction.commitAllowingStateLoss();

            }

        })
        return view
    }

    /**
     * These views are held statically, so every instance of this fragment shares them, and each
     * onCreateView reassigns them. Reading submit before the first onCreateView throws, because it
     * is lateinit.
     */
    companion object {
        /**
         * Used only as the log tag for this form's messages.
         */
        private var TAG:String = "Mileage1-dateRange"
        var mileage_title: TextView? = null
        var start_date_title: TextView? = null
        var end_date_title: TextView? = null
        var driver_title: TextView? = null
        lateinit var submit: Button
    }
}
