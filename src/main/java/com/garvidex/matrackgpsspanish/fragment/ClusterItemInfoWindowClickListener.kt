/*
 * Closes the info window of the last clicked item when that window itself is tapped. The item
 * argument is ignored, and the shared clickedMarker is used instead.
 */
package com.garvidex.matrackgpsspanish.fragment

import com.google.maps.android.clustering.ClusterManager
import com.garvidex.matrackgpsspanish.fragment.trackhistory_clustering.Companion.clickedMarker
import com.garvidex.matrackgpsspanish.fragment.trackhistory_clustering.Companion.mRenderer
import com.garvidex.matrackgpsspanish.util.MyItem

object ClusterItemInfoWindowClickListener : ClusterManager.OnClusterItemInfoWindowClickListener<MyItem?> {

    override fun onClusterItemInfoWindowClick(item: MyItem?) {
        // getMarker gives null when the item is drawn inside a cluster, so nothing is hidden then.
        // mRenderer must already be set by onMapReady.
        val marker = mRenderer!!.getMarker(clickedMarker)
        if (marker != null && marker.isInfoWindowShown) {
            marker?.hideInfoWindow()
        }
    }
}
