/*
 * Switches the map to normal whenever its radio view is touched. It marks rb_normal selected,
 * clears the other two, and commits "Normal" under "mapSelect".
 */
package com.garvidex.matrackgpsspanish.fragment

import android.view.MotionEvent
import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.garvidex.matrackgpsspanish.fragment.trackhistory_clustering.Companion.rb_hybrid
import com.garvidex.matrackgpsspanish.fragment.trackhistory_clustering.Companion.rb_normal
import com.garvidex.matrackgpsspanish.fragment.trackhistory_clustering.Companion.rb_satellite

class SelectNormalMapTouchListener(private val listener: MapReadyListener) : View.OnTouchListener {

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        listener.owner.googleMap!!.mapType = GoogleMap.MAP_TYPE_NORMAL
        rb_normal.isSelected = true
        rb_satellite.isSelected = false
        rb_hybrid.isSelected = false
        listener.owner.editor.putString("mapSelect", "Normal")
        listener.owner.editor.commit()
        // onTouch runs for every motion event, so each gesture commits repeatedly. Returning true
        // consumes the touch, so the view's default click handling is skipped.
        return true
    }
}
