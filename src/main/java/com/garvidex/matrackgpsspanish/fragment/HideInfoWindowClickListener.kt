package com.garvidex.matrackgpsspanish.fragment

import android.view.View
import com.garvidex.matrackgpsspanish.fragment.trackhistory_clustering.Companion.clickedMarker
import com.garvidex.matrackgpsspanish.fragment.trackhistory_clustering.Companion.mRenderer

/**
 * Hides the info window of the marker drawn for clickedMarker, if it is drawn as its own marker
 * (an item grouped into a cluster has none); mRenderer must already be set by onMapReady, or the
 * !! throws.
 */
object HideInfoWindowClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        val marker = mRenderer!!.getMarker(clickedMarker)
        marker?.hideInfoWindow()
    }
}
