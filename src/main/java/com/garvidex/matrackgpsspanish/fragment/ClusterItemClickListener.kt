/*
 * Handles a tap on a single track point. When the fragment's activity is present and not
 * finishing, it checks for an active connection and either starts clusteritemclickbounds for the
 * item or shows a connectivity toast.
 */
package com.garvidex.matrackgpsspanish.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.widget.Toast
import com.google.maps.android.clustering.ClusterManager
import com.garvidex.matrackgpsspanish.R
import com.garvidex.matrackgpsspanish.util.MyItem

class ClusterItemClickListener(private val listener: MapReadyListener) : ClusterManager.OnClusterItemClickListener<MyItem?> {

    @SuppressLint("StaticFieldLeak")
    override fun onClusterItemClick(item: MyItem?): Boolean {
        // With no activity or a finishing one, nothing happens, but the click is still reported as
        // handled.
        if (listener.owner.activity!= null) {
            if (!listener.owner.activity!!.isFinishing) {
                val cm: ConnectivityManager =listener.owner.activity!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // activeNetworkInfo is null when no network is active, so both null and
                // not-connected lead to the toast.
                val networkInfo: NetworkInfo? = cm.activeNetworkInfo
                if (networkInfo != null && networkInfo.isConnected) {
                    listener.owner.clusteritemclickbounds().execute(item)
                } else {
                    // The "language" preference picks the text: a missing key reads as "0" and
                    // selects internet_connectivity_check, while any other stored value, e.g. "1",
                    // keeps internet_connectivity_check_esp.
                    var text: Int = R.string.internet_connectivity_check_esp
                    if(listener.owner.pref.getString("language","0")=="0"){
                        text = R.string.internet_connectivity_check
                    }
                    Toast.makeText(listener.owner.context, text, Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Returning true in every branch consumes the click, so the default marker behaviour never
        // runs.
        return true

    }
}
