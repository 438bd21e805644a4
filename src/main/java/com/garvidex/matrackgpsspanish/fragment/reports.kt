/*
 * Shows four report entries in a RecyclerView and, when an entry's arrow image is tapped, swaps in
 * the matching form fragment. onCreateView clears three parallel lists, attaches the adapter, then
 * fills the lists through setNewLayout, picking each label by the "language" preference. The
 * adapter reads the same list objects the fragment fills, so index i of all three lists describes
 * row i. goToFragment stores the chosen tag under "CURRENT_TAG" in the "DataStore" preferences
 * before replacing the contents of R.id.frame.
 */
package com.garvidex.matrackgpsspanish.fragment

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.garvidex.matrackgpsspanish.R
import com.garvidex.matrackgpsspanish.activity.HomeActivity

class reports : Fragment() {
    internal lateinit var recyclerView: RecyclerView
    internal lateinit var Adapter: ReportsAdapter
    /**
     * Image_icon, text and Image are parallel lists: each row needs an entry at the same index in
     * all three, while the adapter's item count comes from Image_icon alone.
     */
    internal var Image_icon = ArrayList<Int>()
    internal var text = ArrayList<String>()
    internal var Image = ArrayList<Int>()
    lateinit var pref: SharedPreferences
    lateinit var editor: SharedPreferences.Editor
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater!!.inflate(R.layout.reports, container, false)
        pref = context!!.getSharedPreferences(
            "DataStore", Context.MODE_PRIVATE
        )
        editor = pref.edit()
        // Clearing keeps rows from being duplicated when the view is rebuilt but the fragment
        // instance keeps its lists.
        Image_icon.clear()
        text.clear()
        Image.clear()
        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        // Adapter has to be assigned before the first setNewLayout call, because setNewLayout
        // notifies it and it is lateinit.
        Adapter = ReportsAdapter(Image_icon, text, Image)
        recyclerView.adapter = Adapter
        recyclerView.setHasFixedSize(true)

        recyclerView.layoutManager = LinearLayoutManager(activity)
        // Any stored language other than "0" selects the _esp strings; a missing key defaults to
        // "0", so the first string set is used.
        var label =
            if (pref.getString("language", "0") == "0") getString(R.string.dtc) else getString(
                R.string.dtc_esp
            )
        // The order of these four calls fixes positions 0 to 3, which goToFragment maps to forms
        // by index.
        setNewLayout(R.drawable.reporticon, label, R.drawable.next)
        label =
            if (pref.getString("language", "0") == "0") getString(R.string.travellog) else getString(
                R.string.travellog_esp
            )
        setNewLayout(R.drawable.reporticon, label, R.drawable.next)
        label =
            if (pref.getString("language", "0") == "0") getString(R.string.mileage) else getString(
                R.string.mileage_esp
            )
        setNewLayout(R.drawable.reporticon, label, R.drawable.next)
        label =
            if (pref.getString("language", "0") == "0") getString(R.string.fuel) else getString(
                R.string.fuel_esp
            )
        setNewLayout(R.drawable.reporticon, label, R.drawable.next)
        return view
    }

    inner class ReportsAdapter constructor(
        internal var Image_icon: ArrayList<Int>,
        internal var Text: ArrayList<String>,
        internal var Image: ArrayList<Int>
    ) : RecyclerView.Adapter<ReportsAdapter.MyViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val view = layoutInflater.inflate(R.layout.viewlayout, parent, false)
            return MyViewHolder(view)
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            try {
                holder.text.text = Text[position]
                holder.image_icon.setImageResource(Image_icon[position])
                holder.image.setImageResource(Image[position])
                // Only the trailing image responds to taps, not the whole row; the position is
                // captured when the row is bound.
                holder.image.setOnClickListener { goToFragment(position) }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        override fun getItemCount(): Int {
            return Image_icon.size
        }

        inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            internal var image_icon: ImageView
            var text: TextView
            internal var image: ImageView

            init {
                image_icon = view.findViewById<ImageView>(R.id.image_icon)
                text = view.findViewById<TextView>(R.id.text)
                image = view.findViewById<ImageView>(R.id.next)
            }
        }
    }

    fun setNewLayout(image_icon: Int, txt: String, image: Int) {
        Image_icon.add(image_icon)
        text.add(txt)
        Image.add(image)

        // Each call refreshes the whole list, so building the four rows triggers four full
        // refreshes.
        Adapter!!.notifyDataSetChanged()
    }

    fun goToFragment(position: Int) {
        var fragment: Fragment = reports()
        // The tag passed to replace is TAG_REPORTS whichever form is shown; only CURRENT_TAG holds
        // the form's own tag.
        val currentFragment = HomeActivity.TAG_REPORTS
        val manager =
            fragmentManager
        val transaction: FragmentTransaction

        // For example, position 2 opens mileageform and stores TAG_MILEAGE_FORM; any position
        // outside 0 to 3 reloads a new reports list.
        when (position) {
            0 -> {
                fragment = dtcform()
                editor.putString("CURRENT_TAG", HomeActivity.TAG_DTC_FORM)
                // commit() writes synchronously, so the tag is saved before the transaction
                // starts.
                editor.commit()
            }
            1 -> {
                fragment = travellogform()
                editor.putString("CURRENT_TAG", HomeActivity.TAG_TRAVELLOG_FORM)
                editor.commit()
            }
            2 -> {
                fragment = mileageform()
                editor.putString("CURRENT_TAG", HomeActivity.TAG_MILEAGE_FORM)
                editor.commit()
            }
            3 -> {
                fragment = fuelreportform()
                editor.putString("CURRENT_TAG", HomeActivity.TAG_FUELREPORT_FORM)
                editor.commit()
            }
            else -> {
                fragment = reports()
                editor.putString("CURRENT_TAG", HomeActivity.TAG_REPORTS)
                editor.commit()
            }
        }
        transaction = manager!!.beginTransaction()
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
        transaction.replace(R.id.frame, fragment, currentFragment)
        // commitAllowingStateLoss lets the replace go ahead even after the activity has saved its
        // state, but the change can then be lost if that state is restored.
        transaction.commitAllowingStateLoss()
    }
}
