/*
 * Builds a form for choosing a date range and a driver, then swaps in the `dtc` fragment or goes
 * back to `reports`. Labels and messages use the plain string resources when the "language"
 * preference is "0" and the `_esp` variants for any other value. Each date picker writes its
 * formatted choice to the "DataStore" preferences, the driver spinner is filled from a JSON array
 * kept there, and submit stores the driver before replacing the frame. The preferences and the
 * fragment swap are the only shared state this code uses to hand values on, so writes are
 * committed before each transaction.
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
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException

class dtcform : Fragment() {
    /**
     * Holds the host context taken in onCreateView; it is null until then and is force-unwrapped
     * by the listeners.
     */
    internal var context: Context? = null

    internal lateinit var dbHelper: DatabaseHelper
    lateinit var pref: SharedPreferences
    lateinit var editor: SharedPreferences.Editor

    /**
     * Written by the spinner listener and read only by submit, which saves it under "driver".
     */
    var driver_str = ""

    /**
     * One field shared by both date listeners; each click replaces the dialog it holds.
     */
    internal lateinit var datePickerDialog: DatePickerDialog

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater!!.inflate(R.layout.dtc1, container, false)

        context = getContext()
        dbHelper = DatabaseHelper()
        pref = context!!.getSharedPreferences("DataStore", Context.MODE_PRIVATE)// 0 - for private mode
        editor = pref.edit()
        // Reset the stored form values when coming from another screen
        if (pref.getString("curfile", "") == null || !HomeActivity.equalStrings(pref.getString("curfile", "")!!, "dtcform")) {
            editor.putString("startdate", "")
            editor.putString("enddate", "")
            editor.putString("driver", "")
            editor.putString("curfile", "dtcform")
        }
        // commit writes synchronously and runs whether or not the reset above changed anything.
        editor.commit()

        dtc_title = rootView.findViewById<TextView>(R.id.dtc_title)
        start_date_title = rootView.findViewById<TextView>(R.id.start_date_title)
        end_date_title = rootView.findViewById<TextView>(R.id.end_date_title)
        driver_title = rootView.findViewById<TextView>(R.id.driver_title)
        submit = rootView.findViewById<Button>(R.id.submit)

        // getString falls back to "0" when the key is missing, so an unset language picks the
        // plain strings.
        dtc_title!!.setText(if (pref.getString("language", "0") == "0") R.string.dtc else R.string.dtc_esp)
        start_date_title!!.setText(if (pref.getString("language", "0") == "0") R.string.start_date else R.string.start_date_esp)
        end_date_title!!.setText(if (pref.getString("language", "0") == "0") R.string.end_date else R.string.end_date_esp)
        driver_title!!.setText(if (pref.getString("language", "0") == "0") R.string.driver else R.string.driver_esp)
        submit.setText(if (pref.getString("language", "0") == "0") R.string.submit else R.string.submit_esp)

        val start_date_text = rootView.findViewById<TextView>(R.id.startDate_text)
        val end_date_text = rootView.findViewById<TextView>(R.id.endDate_text)

        start_date_text.setOnClickListener(object : View.OnClickListener {
            // These defaults are read once, when the listener is created, and are replaced on a
            // click whenever "startdate" is stored.
            internal var c = Calendar.getInstance()

            internal var day = c.get(Calendar.DAY_OF_MONTH)
            internal var month = c.get(Calendar.MONTH)
            internal var year = c.get(Calendar.YEAR)

            internal lateinit var dt: String

            override fun onClick(v: View) {
                if (pref.getString("startdate", "") != null && pref.getString("startdate", "") != "") {
                    val dateStr = pref.getString("startdate", "")

                    // Expects three '/'-separated numeric parts; any other shape makes parseInt or
                    // the indexing throw.
                    val dateAr = dateStr!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                    // With language "0" the order is month/day/year, otherwise day/month/year; for
                    // example, parts 3, 15 and Y under "0" give day 15, month 3 and year Y.
                    day = Integer.parseInt(if (pref.getString("language", "0") == "0") dateAr[1] else dateAr[0])
                    month = Integer.parseInt(if (pref.getString("language", "0") == "0") dateAr[0] else dateAr[1])
                    year = Integer.parseInt(dateAr[2])
                }

                // The stored month counts from 1, so month - 1 turns 3 into 2, which
                // DatePickerDialog reads as March.
                datePickerDialog = DatePickerDialog(
                    context!!, R.style.datepicker,
                    DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
                        Log.d("Selected Date", "$dayOfMonth $month $year")

                        val date = Date()
                        val cal = Calendar.getInstance()
                        // Only year, month and day are set, so the time of day stays at the
                        // current time; the format decides whether it shows.
                        cal.set(year, month, dayOfMonth)
                        date.time = cal.time.time
                        // The pattern comes from string resources and is applied with the default
                        // locale at the moment the date is set.
                        val sdf = SimpleDateFormat(getString(if (pref.getString("language", "0") == "0") R.string.date_format else R.string.date_format_esp))
                        dt = sdf.format(date)
                        start_date_text.text = dt

                        // Saving the text lets the next click reopen the picker on this date.
                        editor.putString("startdate", start_date_text.text.toString())
                        editor.commit()
                        Log.d("Selected Date", dt)
                    },
                    year,
                    month - 1,
                    day
                );

                // For the Spanish choice this changes the process-wide default locale, not just
                // this dialog. Any later default-locale formatting in the app is affected,
                // including the end-date picker.
                if (pref.getString("language", "0") != "0") Locale.setDefault(Locale("es"))
                val datePicker = datePickerDialog.datePicker
                // Caps the picker at the present moment, so future dates cannot be chosen.
                datePicker.maxDate = Date().time
                datePickerDialog.show()
            }

        })

        // Works like the start-date listener but reads and writes "enddate" and leaves the default
        // locale unchanged.
        end_date_text.setOnClickListener(object : View.OnClickListener {
            internal var c = Calendar.getInstance()

            internal var day = c.get(Calendar.DAY_OF_MONTH)
            internal var month = c.get(Calendar.MONTH)
            internal var year = c.get(Calendar.YEAR)

            internal lateinit var dt: String

            override fun onClick(v: View) {
                if (pref.getString("enddate", "") != null && pref.getString("enddate", "") != "") {
                    val dateStr = pref.getString("enddate", "")

                    val dateAr = dateStr!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                    day = Integer.parseInt(if (pref.getString("language", "0") == "0") dateAr[1] else dateAr[0])
                    month = Integer.parseInt(if (pref.getString("language", "0") == "0") dateAr[0] else dateAr[1])
                    year = Integer.parseInt(dateAr[2])
                }

                datePickerDialog = DatePickerDialog(
                    context!!, R.style.datepicker,
                    DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
                        Log.d("Selected Date", "$dayOfMonth $month $year")

                        val date = Date()
                        val cal = Calendar.getInstance()
                        cal.set(year, month, dayOfMonth)
                        date.time = cal.time.time
                        val sdf = SimpleDateFormat(getString(if (pref.getString("language", "0") == "0") R.string.date_format else R.string.date_format_esp))
                        dt = sdf.format(date)
                        end_date_text.text = dt

                        editor.putString("enddate", end_date_text.text.toString())
                        editor.commit()
                        Log.d("Selected Date", dt)
                    },
                    year,
                    month - 1,
                    day
                );

                val datePicker = datePickerDialog.datePicker
                datePicker.maxDate = Date().time
                datePickerDialog.show()
            }

        })
        
        // Both fields start on today's date in the language's format; the same string is stored
        // for both keys below.
        val date = Date()
        val sdf = SimpleDateFormat(getString(if (pref.getString("language", "0") == "0") R.string.date_format else R.string.date_format_esp))
        val start = sdf.format(date)
        Log.d(TAG, start)
        end_date_text.text = start
        start_date_text.text = start

        val driverspinner = rootView.findViewById<Spinner>(R.id.selectDriver_text)
        driverspinner.setSelection(0)

        val driverStr = pref.getString("drivers", "")
        var driverAr: Array<String>? = null

        // A missing or empty "drivers" value leaves driverAr null, which leads to the sync-issue
        // dialog.
        if (driverStr != null && driverStr != "") {
            try {
                val jsonArray = JSONArray(driverStr)
                // Each element becomes its string form, so numbers or nested JSON are shown as
                // text.
                driverAr = Array(jsonArray.length(), { i -> jsonArray.get(i).toString() })
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // An empty JSON array also leads to the alert, because an adapter is attached only when
        // there is at least one driver.
        if (driverAr != null && driverAr.size > 0) {
            var driverAdapter = ArrayAdapter<String>(context!!, R.layout.spinner_item, driverAr)
            driverAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
            driverspinner.adapter = driverAdapter
            driverspinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    // Submit stores this value. It stays empty until the spinner reports a
                    // selection.
                    driver_str = parent.getItemAtPosition(position).toString()
                }

                override fun onNothingSelected(adapterView: AdapterView<*>) {

                }
            }
        } else {
            // The dialog only informs the user; the form stays open with no adapter on the
            // spinner.
            val builder = AlertDialog.Builder(activity)
            builder.create()
            builder.setTitle(if (pref.getString("language", "0") == "0") R.string.data_sync_issue else R.string.data_sync_issue_esp);
            builder.setMessage(if (pref.getString("language", "0") == "0") R.string.re_login_and_try_again else R.string.re_login_and_try_again_esp);

            builder.setNeutralButton(activity!!.resources.getString(if (pref.getString("language", "0") == "0") R.string.ok else R.string.ok_esp),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, which: Int) {
                        dialogInterface.dismiss()
                    }

                })
            builder.show()
        }

        // Every time the view is created, both keys are overwritten with today's formatted date,
        // so each picker first opens on today whatever the curfile check above did.
        editor.putString("startdate", start)
        editor.putString("enddate", start)
        editor.commit()

        val back = rootView.findViewById<ImageView>(R.id.back)
        back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Back creates a new reports fragment each time instead of popping the back stack.
                val reports = reports()
                val ft = fragmentManager!!.beginTransaction()
                ft.setCustomAnimations(
                    android.R.anim.fade_in,
                    android.R.anim.fade_out
                )

                // CURRENT_TAG is committed before the transaction, so the stored tag matches the
                // fragment being shown.
                editor.putString("CURRENT_TAG", HomeActivity.TAG_REPORTS)
                editor.commit()
                ft.replace(R.id.frame, reports, HomeActivity.TAG_REPORTS)
                // commitAllowingStateLoss lets the swap go ahead even after state is saved, at the
                // cost of losing it if the activity is restored.
                ft.commitAllowingStateLoss()
            }

        })

        submit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val nullErrors = ArrayList<String>()

                // Matching the empty regex is true only for empty text, so the report opens when
                // both fields hold any text at all.
                if (!start_date_text.text.toString().matches("".toRegex()) && !end_date_text.text.toString().matches("".toRegex())) {
                    editor.putString("driver", driver_str)
                    editor.commit()

                    // Only the driver is written here; the dates were already stored by the
                    // pickers or at view creation.
                    val dtcReport = dtc()
                    val ft = fragmentManager!!.beginTransaction()
                    ft.setCustomAnimations(
                        android.R.anim.fade_in,
                        android.R.anim.fade_out
                    )
                    editor.putString("CURRENT_TAG", HomeActivity.TAG_DTC)
                    editor.commit()
                    ft.replace(R.id.frame, dtcReport, HomeActivity.TAG_DTC)
                    ft.commitAllowingStateLoss()

                } else {
                    // Both slots must exist before the indexed writes below, and an unused slot
                    // prints as an empty line.
                    nullErrors.add("")// do not miss even an index.
                    nullErrors.add("")// do not miss even an index.

                    // Date fields should not be empty
                    if (start_date_text.text.toString().matches("".toRegex()))
                        nullErrors[0] =
                                getString(if (pref.getString("language", "0") == "0") R.string.start_date else R.string.start_date_esp)
                    if (end_date_text.text.toString().matches("".toRegex()))
                        nullErrors[1] =
                                getString(if (pref.getString("language", "0") == "0") R.string.end_date else R.string.end_date_esp)

                    val alertDialog = AlertDialog.Builder(this@dtcform.context).create()


                    // fromHtml turns the "<br>" separators into line breaks, giving one missing
                    // field name per line.
                    alertDialog.setMessage(Html.fromHtml(
                        getContext()!!.resources.getString(if (pref.getString("language", "0") == "0") R.string.please_fill_values else R.string.please_fill_values_esp) + ": <br>" +
                                nullErrors[0] + "<br>" +
                                nullErrors[1]
                    ))


                    alertDialog.setButton(
                        AlertDialog.BUTTON_NEUTRAL,
                        context!!.resources.getString(if (pref.getString("language", "0") == "0") R.string.ok else R.string.ok_esp),
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                dialog.dismiss()
                            }
                        })
                    alertDialog.show()
                }
            }

        })


        return rootView
    }

    /**
     * Views kept here are shared by every instance of the fragment and outlive its view; each
     * onCreateView replaces them.
     */
    companion object {
        private var TAG = "DTC1-dateRange"

        var dtc_title: TextView? = null
        var start_date_title: TextView? = null
        var end_date_title: TextView? = null
        var driver_title: TextView? = null
        /**
         * Reading submit before the first onCreateView throws, because lateinit has no value until
         * then.
         */
        lateinit var submit: Button

    }
}
