/*
 * Handles a tap on empty map space. If the clicked item's info window is open, it closes it and
 * returns the camera to the saved initialbounds once.
 */
package com.garvidex.matrackgpsspanish.fragment

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.garvidex.matrackgpsspanish.fragment.trackhistory_clustering.Companion.clickedMarker
import com.garvidex.matrackgpsspanish.fragment.trackhistory_clustering.Companion.mRenderer

class MapClickListener(private val listener: MapReadyListener) : GoogleMap.OnMapClickListener {

    override fun onMapClick(latLng: LatLng?) {
        val marker = mRenderer!!.getMarker(clickedMarker)
        if (marker != null && marker.isInfoWindowShown) {
            marker?.hideInfoWindow()
            // initialbounds is null unless a bounds was saved, so a plain tap only hides the
            // window.
            if (listener.owner.initialbounds != null) {

                try {
                    // The 100 is padding in pixels around the bounds. A failure here, for example
                    // if the map has no size yet, is printed and skipped.
                    listener.owner.googleMap!!.moveCamera(CameraUpdateFactory.newLatLngBounds(listener.owner.initialbounds, 100))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Clearing the bounds even after a failed move means the next tap will not try to
                // restore again.
                listener.owner.initialbounds = null

            }
        }
    }
}
