/*
 * Switches the map to satellite whenever its radio view is touched. It marks rb_satellite
 * selected, clears the other two, and commits "Satellite" under "mapSelect".
 */
package com.garvidex.matrackgpsspanish.fragment

import android.view.MotionEvent
import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.garvidex.matrackgpsspanish.fragment.trackhistory_clustering.Companion.rb_hybrid
import com.garvidex.matrackgpsspanish.fragment.trackhistory_clustering.Companion.rb_normal
import com.garvidex.matrackgpsspanish.fragment.trackhistory_clustering.Companion.rb_satellite

class SelectSatelliteMapTouchListener(private val listener: MapReadyListener) : View.OnTouchListener {

    override fun onTouch(v: View?, event: MotionEvent?): Boolean{
        listener.owner.googleMap!!.mapType = GoogleMap.MAP_TYPE_SATELLITE
        rb_satellite.isSelected = true
        rb_normal.isSelected = false
        rb_hybrid.isSelected = false
        listener.owner.editor.putString("mapSelect", "Satellite")
        listener.owner.editor.commit()
        // onTouch runs for every motion event of a gesture, so each commits again. Returning true
        // consumes the touch, so the view's default click handling is skipped.
        return true
    }
}
