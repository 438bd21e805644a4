/*
 * Switches the map to hybrid whenever its radio view is touched. It marks rb_hybrid selected,
 * clears the other two, and commits "Hybrid" under "mapSelect".
 */
package com.garvidex.matrackgpsspanish.fragment

import android.view.MotionEvent
import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.garvidex.matrackgpsspanish.fragment.trackhistory_clustering.Companion.rb_hybrid
import com.garvidex.matrackgpsspanish.fragment.trackhistory_clustering.Companion.rb_normal
import com.garvidex.matrackgpsspanish.fragment.trackhistory_clustering.Companion.rb_satellite

class SelectHybridMapTouchListener(private val listener: MapReadyListener) : View.OnTouchListener {

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        listener.owner.googleMap!!.mapType = GoogleMap.MAP_TYPE_HYBRID
        rb_hybrid.isSelected = true
        rb_normal.isSelected = false
        rb_satellite.isSelected = false
        listener.owner.editor.putString("mapSelect", "Hybrid")
        listener.owner.editor.commit()
        // onTouch runs for every motion event, so one tap sets and commits the type on down and
        // up. Returning true consumes the events, so the view's own click handling does not run.
        return true
    }
}
