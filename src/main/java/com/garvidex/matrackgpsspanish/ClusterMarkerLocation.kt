/*
 * Minimal map-cluster item that holds only a mutable position, which the clustering library reads
 * through getPosition. Title and snippet are always null, so its markers carry no info-window
 * text.
 */
package com.garvidex.matrackgpsspanish

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

class ClusterMarkerLocation(position: LatLng?) : ClusterItem {

    private var position: LatLng? = position

    override fun getPosition(): LatLng? {
        return this.position
    }

    fun setPosition(position: LatLng) {
        this.position = position
    }

    override fun getTitle(): String? {
        return null
    }

    override fun getSnippet(): String? {
        return null
    }
}
