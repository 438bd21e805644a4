/*
 * Collects a track-history query (start date, end date, data point and driver) and opens the track
 * history map fragment with it. All values go through the "DataStore" shared preferences rather
 * than fragment arguments. onCreateView builds the form, resets the stored values when another
 * screen was last open, and fills both dates with today. It loads driver names from a JSON array
 * kept under "drivers". On submit it saves the choices, sets CURRENT_TAG and replaces the main
 * frame with trackhistory_clustering, which reads them back from the same preferences.
 */
package com.garvidex.matrackgpsspanish.fragment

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
import android.widget.Spinner
import android.widget.TextView

import com.garvidex.matrackgpsspanish.R
import com.garvidex.matrackgpsspanish.activity.HomeActivity
import com.garvidex.matrackgpsspanish.db.DatabaseHelper
import com.garvidex.matrackgpsspanish.util.MyItem

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

import org.json.JSONArray
import org.json.JSONException

class trackhistoryform : Fragment() {
    /**
     * Created on each onCreateView; no call on it appears in this class.
     */
    internal lateinit var dbHelper: DatabaseHelper
    /**
     * Preferences file "DataStore", shared with the home activity and the track history fragment;
     * the "language" key picks English ("0") or the _esp strings everywhere below.
     */
    lateinit var pref: SharedPreferences
    lateinit var editor: SharedPreferences.Editor

    /**
     * One field shared by the start and end listeners; each click builds and shows a new dialog
     * here.
     */
    internal lateinit var datePickerDialog: DatePickerDialog
    lateinit var submit: Button
    /**
     * Set only by the data point spinner's selection callback and read on submit.
     */
    internal lateinit var dataPoint_str: String
    internal var driver_str = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val v = inflater.inflate(R.layout.trackhistory1, container, false)
        dbHelper = DatabaseHelper()
        pref = context!!.getSharedPreferences("DataStore", Context.MODE_PRIVATE)
        editor = pref.edit()

        trackhistory_title = v.findViewById<TextView>(R.id.trackhistory_title)
        start_date_title = v.findViewById<TextView>(R.id.start_date_title)
        end_date_title = v.findViewById<TextView>(R.id.end_date_title)
        driver_title = v.findViewById<TextView>(R.id.driver_title)
        datapoint_title = v.findViewById<TextView>(R.id.datapoint_title)
        submit = v.findViewById<Button>(R.id.submit)

        // getString with default "0" means a missing language key gives the English strings.
        trackhistory_title!!.setText(if (pref.getString("language", "0") == "0") R.string.trackhistory else R.string.trackhistory_esp)
        start_date_title!!.setText(if (pref.getString("language", "0") == "0") R.string.start_date else R.string.start_date_esp)
        end_date_title!!.setText(if (pref.getString("language", "0") == "0") R.string.end_date else R.string.end_date_esp)
        driver_title!!.setText(if (pref.getString("language", "0") == "0") R.string.driver else R.string.driver_esp)
        datapoint_title!!.setText(if (pref.getString("language", "0") == "0") R.string.datapoint else R.string.datapoint_esp)

        submit.setText(if (pref.getString("language", "0") == "0") R.string.submit else R.string.submit_esp)

        // Reset the stored form values when coming from another screen
        if (pref.getString("curfile", "") == null || !HomeActivity.equalStrings(pref
                        .getString("curfile", "")!!, "trackhistoryform")) {
            // The four form keys are blanked and curfile is set so that coming back from this same
            // screen keeps the values; the start and end dates are overwritten with today further
            // down anyway.
            editor.putString("startdate", "")
            editor.putString("enddate", "")
            editor.putString("datapoint", "")
            editor.putString("driver", "")
            editor.putString("curfile", "trackhistoryform")
        }
        // commit writes synchronously and runs even when nothing was reset.
        editor.commit()

        val startDateText = v.findViewById<TextView>(R.id.startDate_text)
        val endDateText = v.findViewById<TextView>(R.id.endDate_text)

        val dataPointSelector = v.findViewById<Spinner>(R.id.selectDatapoint_text)
        dataPointSelector.setSelection(0)
        val driverSelector = v.findViewById<Spinner>(R.id.selectDriver_text)
        driverSelector.setSelection(0)

        //DatePickerDialog setup for Start Date
        startDateText.setOnClickListener(object : View.OnClickListener {
            // Fields of the listener object, so the day, month and year keep their values between
            // clicks of the same field.
            internal var c = Calendar.getInstance()
            internal var day: Int = c.get(Calendar.DAY_OF_MONTH)
            internal var month = c.get(Calendar.MONTH)
            internal var year = c.get(Calendar.YEAR)
            internal lateinit var dt: String
            override fun onClick(v: View) {
                if (pref.getString("startdate", "") != null && pref.getString("startdate", "") !== "") {
                    // The stored text is split on "/": language "0" reads month/day/year, any
                    // other reads day/month/year. For example, "03/15/2024" under language "0"
                    // gives day 15 and month 3, and the picker gets month index 2 below.
                    val dmy = pref.getString("startdate", "")!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    day = Integer.parseInt(if (pref.getString("language", "0") == "0") dmy[1] else dmy[0])
                    month = Integer.parseInt(if (pref.getString("language", "0") == "0") dmy[0] else dmy[1])
                    year = Integer.parseInt(dmy[2])

                }
                // The lambda's year parameter shadows the listener's year field, so only the
                // picked values are used inside it.
                datePickerDialog = DatePickerDialog(context!!, R.style.datepicker, DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                    Log.d("Selected Date", "" + dayOfMonth + " " + monthOfYear + " " + year)
                    val date = Date()
                    val calendar = Calendar.getInstance()
                    // Only the date is set; the time of day stays at the current time, which the
                    // date-only format drops.
                    calendar.set(year, monthOfYear, dayOfMonth)
                    date.time = calendar.time.time
                    // The format is chosen by language, and the text it produces is what the "/"
                    // split above parses on the next click, so the two must agree in field order.
                    val simpleDateFormat = SimpleDateFormat(getString(if (pref.getString("language", "0") == "0") R.string.date_format else R.string.date_format_esp))
                    dt = simpleDateFormat.format(date)
                    startDateText.text = dt
                    editor.putString("startdate", startDateText.text.toString())
                    editor.commit()
                    Log.d("Selected Date", dt)

                }, year, month - 1, day)
                // Dates after the current moment cannot be picked.
                datePickerDialog.datePicker.maxDate = Date().time
                datePickerDialog.show()
            }
        })

        endDateText.setOnClickListener(object : View.OnClickListener {
            internal var c = Calendar.getInstance()
            internal var day: Int = c.get(Calendar.DAY_OF_MONTH)
            internal var month = c.get(Calendar.MONTH)
            internal var year = c.get(Calendar.YEAR)
            internal lateinit var dt: String
            override fun onClick(v: View) {
                // Same parsing, month shift and formatting as the start date listener, but it
                // reads and writes the "enddate" key and text.
                if (pref.getString("enddate", "") != null && pref.getString("enddate", "") !== "") {
                    val dmy = pref.getString("enddate", "")!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    day = Integer.parseInt(if (pref.getString("language", "0") == "0") dmy[1] else dmy[0])
                    month = Integer.parseInt(if (pref.getString("language", "0") == "0") dmy[0] else dmy[1])
                    year = Integer.parseInt(dmy[2])
                }
                datePickerDialog = DatePickerDialog(context!!, R.style.datepicker, DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                    Log.d("Selected Date", "" + dayOfMonth + " " + monthOfYear + " " + year)
                    val date = Date()
                    val calendar = Calendar.getInstance()
                    calendar.set(year, monthOfYear, dayOfMonth)
                    date.time = calendar.time.time
                    val simpleDateFormat = SimpleDateFormat(getString(if (pref.getString("language", "0") == "0") R.string.date_format else R.string.date_format_esp))
                    dt = simpleDateFormat.format(date)
                    endDateText.text = dt
                    editor.putString("enddate", endDateText.text.toString())
                    editor.commit()
                    Log.d("Selected Date", dt)
                }, year, month - 1, day)
                datePickerDialog.datePicker.maxDate = Date().time
                datePickerDialog.show()
            }

        })

        var date = Date()
        // Both date fields start at today in the language's format, and the same string is stored
        // under both keys near the end of this method.
        val simpleDateFormat = SimpleDateFormat(getString(if (pref.getString("language", "0") == "0") R.string.date_format else R.string.date_format_esp))
        var dt = simpleDateFormat.format(date)
        Log.d(TAG, dt)
        endDateText.text = dt
        startDateText.text = dt

        // The list of data points comes from a language-specific array, so dataPoint_str, and
        // later the stored "datapoint" value, is the label shown to the user.
        var dataPointAdapter = ArrayAdapter(context!!, R.layout.spinner_item,
                resources.getStringArray(if (pref.getString("language", "0") == "0") R.array.datapoints else R.array.datapoints_esp)
        )
        // Specify the layout to use when the list of choices appears
        dataPointAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown)
        // Apply the adapter to the spinner
        dataPointSelector.adapter = dataPointAdapter

        dataPointSelector.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?,
                                        position: Int, id: Long) {
                dataPoint_str = parentView.getItemAtPosition(position).toString()
            }

            override fun onNothingSelected(parentView: AdapterView<*>) {

            }
        }

        // Stays null when "drivers" is missing or fails to parse, which leads to the sync-issue
        // dialog.
        var name: Array<String?>? = null
        if (pref.getString("drivers", "") != null && pref.getString("drivers", "") !== "") {

            var jsonArray: JSONArray? = null
            try {
                // Each element is turned into text with toString, so the driver list holds
                // whatever the JSON array holds, one entry per element.
                jsonArray = JSONArray(pref.getString("drivers", ""))
                name = arrayOfNulls(jsonArray!!.length())
                var k = 0
                while (k < jsonArray.length()) {
                    name[k] = jsonArray.get(k).toString()
                    k++
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        // An empty or missing driver list leaves driver_str empty, so a later submit sends no
        // driver; the dialog asks the user to log in again.
        if (name != null && name.size > 0) {
            // Create an ArrayAdapter from the driver names
            var driverAdapter = ArrayAdapter(context!!, R.layout.spinner_item, name)
            driverAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown)
            driverSelector.adapter = driverAdapter

            driverSelector.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?,
                                            position: Int, id: Long) {
                    driver_str = parentView.getItemAtPosition(position).toString()
                }

                override fun onNothingSelected(parentView: AdapterView<*>) {

                }
            }
        } else {
            // Without a driver list the driver spinner has no adapter; the dialog only informs the
            // user and the form stays usable.
            Log.w(TAG, "home.Name is null")
            val syncIssueDialog = android.app.AlertDialog.Builder(activity)
            syncIssueDialog.create()
            syncIssueDialog.setTitle(if (pref.getString("language", "0") == "0") R.string.data_sync_issue else R.string.data_sync_issue_esp)
            syncIssueDialog.setMessage(if (pref.getString("language", "0") == "0") R.string.re_login_and_try_again else R.string.re_login_and_try_again_esp)
            syncIssueDialog.setNeutralButton(activity!!.resources.getString(if (pref.getString("language", "0") == "0") R.string.ok else R.string.ok_esp), object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    dialog.dismiss()
                }

            })

            syncIssueDialog.show()
        }

        // Runs after the date listeners are set, so by the first click "startdate" and "enddate"
        // hold today's date and the parse branch has a value to read.
        editor.putString("startdate", dt)
        editor.putString("enddate", dt)
        editor.commit()

        submit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Matching the empty regex is true only for empty text; the missing-field alert
                // appears only then.
                if (startDateText.text
                                .toString()
                                .matches("".toRegex()) || endDateText.text
                                .toString()
                                .matches("".toRegex())) {

                    // Two fixed slots: slot 0 for the start date and slot 1 for the end date. A
                    // filled field leaves its slot blank, so the message always has the same
                    // two-line shape.
                    var missingFields = ArrayList<String>()
                    missingFields.add("")
                    missingFields.add("")
                    if (startDateText.text.toString().matches("".toRegex()))
                        missingFields.set(0, getString(if (pref.getString("language", "0") == "0") R.string.start_date else R.string.start_date_esp))
                    if (endDateText.text.toString().matches("".toRegex()))
                        missingFields.set(1, (getString(if (pref.getString("language", "0") == "0") R.string.end_date else R.string.end_date_esp)))
                    val alertDialog = android.app.AlertDialog.Builder(context).create()
                    // The message is HTML so that the <br> tags put each missing field name on its
                    // own line.
                    alertDialog.setMessage(Html
                            .fromHtml(context!!.resources.getString(if (pref.getString("language", "0") == "0") R.string.please_fill_values else R.string.please_fill_values_esp) + ": <br>" + missingFields[0] + "<br>" + missingFields[1]))
                    alertDialog.setButton(
                            DialogInterface.BUTTON_NEUTRAL, activity!!.resources.getString(if (pref.getString("language", "0") == "0") R.string.ok else R.string.ok_esp),
                            object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    dialog.dismiss()
                                }
                            })
                    alertDialog.show()
                } else {
                    // The query values are saved before the transaction; trackhistory_clustering
                    // is created with no arguments and gets them only through these keys.
                    editor.putString("datapoint", dataPoint_str)
                    editor.putString("driver", driver_str)
                    editor.commit()

                    // Show the track history fragment
                    val fragment = trackhistory_clustering()
                    val transaction = fragmentManager!!.beginTransaction()
                    transaction.setCustomAnimations(
                            android.R.anim.fade_in, android.R.anim.fade_out)

                    // Records the active screen tag, the same tag given to the replace call below.
                    editor.putString("CURRENT_TAG", HomeActivity.TAG_TRACKHISTORY)
                    editor.commit()
                    // Replacing the main content with Fragment
                    transaction.replace(R.id.frame, fragment,
                            HomeActivity.TAG_TRACKHISTORY)

                    // Allows the commit even after the activity has saved its state; such a change
                    // is not restored if the activity is rebuilt.
                    transaction.commitAllowingStateLoss()
                }
            }
        })

        return v


    }


    companion object {
        /**
         * Static holders shared by every instance; the title views are replaced on each
         * onCreateView.
         */
        private var TAG = "Trackhistory1-dateRange"
        var context: Context? = null
        var trackhistory_title: TextView? = null
        var start_date_title: TextView? = null
        var end_date_title: TextView? = null
        var datapoint_title: TextView? = null
        var driver_title: TextView? = null
        /**
         * Forwards to trackhistory_clustering's marker and throws if that is null.
         */
        public val clickedMarker: MyItem
            get() = trackhistory_clustering.clickedMarker!!
    }


}
