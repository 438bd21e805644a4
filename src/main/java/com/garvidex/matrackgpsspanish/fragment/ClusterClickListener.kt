/*
 * Handles a tap on a grouped cluster marker: shows the cluster's size in a toast, e.g. "12 points"
 * for twelve items, then starts the owner's BoundsCalculate with that cluster.
 */
package com.garvidex.matrackgpsspanish.fragment

import android.widget.Toast
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.garvidex.matrackgpsspanish.util.MyItem

class ClusterClickListener(private val listener: MapReadyListener) : ClusterManager.OnClusterClickListener<MyItem>{
    override fun onClusterClick(cluster: Cluster<MyItem>): Boolean {

        Toast.makeText(listener.owner.context,cluster.size.toString()+" points", Toast.LENGTH_SHORT).show()
        listener.owner.BoundsCalculate().execute(cluster)
        // Returning true tells the cluster manager the click is handled, so the map's default
        // marker-click behaviour does not run.
        return true
    }
}
