/*
 * Wires up the map once it is ready. It stores the map on the owner fragment, applies the saved
 * map type to both the map and the three shared radio views, and writes the choice back to
 * preferences. It then builds the cluster manager and the shared mRenderer, and routes camera,
 * marker, info window and map taps through them and the listener classes here. Finally it starts
 * Clustering and DrawPolyline. The other listeners read owner.googleMap and mRenderer with !!, so
 * they rely on this running first.
 */
package com.garvidex.matrackgpsspanish.fragment

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.maps.android.clustering.ClusterManager
import com.garvidex.matrackgpsspanish.activity.HomeActivity
import com.garvidex.matrackgpsspanish.fragment.trackhistory_clustering.Companion.mRenderer
import com.garvidex.matrackgpsspanish.fragment.trackhistory_clustering.Companion.rb_hybrid
import com.garvidex.matrackgpsspanish.fragment.trackhistory_clustering.Companion.rb_normal
import com.garvidex.matrackgpsspanish.fragment.trackhistory_clustering.Companion.rb_satellite

class MapReadyListener(val owner: trackhistory_clustering) : OnMapReadyCallback {

    override fun onMapReady(map: GoogleMap) {
        owner.googleMap = map
        owner.googleMap!!.uiSettings.isRotateGesturesEnabled = false
        owner.googleMap!!.isIndoorEnabled = false
        // Each known name selects its map type and its radio view and clears the other two. The
        // choice is committed back under "mapSelect".
        if ((owner.pref.getString("mapSelect", "") != null)) {
            when (owner.pref.getString("mapSelect", "")) {
                "Normal" -> {
                    owner.googleMap!!.mapType = GoogleMap.MAP_TYPE_NORMAL
                    rb_normal.isSelected = true
                    rb_satellite.isSelected = false
                    rb_hybrid.isSelected = false
                    owner.editor.putString("mapSelect", "Normal")
                    owner.editor.commit()
                }
                "Satellite" -> {
                    owner.googleMap!!.mapType = GoogleMap.MAP_TYPE_SATELLITE
                    rb_satellite.isSelected = true
                    rb_normal.isSelected = false
                    rb_hybrid.isSelected = false
                    owner.editor.putString("mapSelect", "Satellite")
                    owner.editor.commit()
                }
                "Hybrid" -> {
                    owner.googleMap!!.mapType = GoogleMap.MAP_TYPE_HYBRID
                    rb_hybrid.isSelected = true
                    rb_normal.isSelected = false
                    rb_satellite.isSelected = false
                    owner.editor.putString("mapSelect", "Hybrid")
                    owner.editor.commit()
                }
                else -> {
                    // An unknown stored value, such as "Terrain", falls back to the normal map,
                    // and "Normal" is written over it.
                    owner.googleMap!!.mapType = GoogleMap.MAP_TYPE_NORMAL
                    rb_normal.isSelected = true
                    rb_satellite.isSelected = false
                    rb_hybrid.isSelected = false
                    owner.editor.putString("mapSelect", "Normal")
                    owner.editor.commit()
                }
            }
        } else {
            owner.googleMap!!.mapType = GoogleMap.MAP_TYPE_NORMAL
            rb_normal.isSelected = true
            rb_satellite.isSelected = false
            rb_hybrid.isSelected = false
            owner.editor.putString("mapSelect", "Normal")
            owner.editor.commit()
        }
        // When "curfile" is "trackhistory", the radio view matching the stored name is marked
        // again. Otherwise rb_normal is marked, and the other two keep the flags the when above
        // gave them.
        if (HomeActivity.equalStrings(owner.pref.getString("curfile","")!!,"trackhistory")){
            if (HomeActivity.equalStrings(owner.pref.getString("mapSelect","")!!,"Normal")){
                rb_normal.isSelected = true
            }else if (HomeActivity.equalStrings(owner.pref.getString("mapSelect","")!!,"Satellite")){
                rb_satellite.isSelected = true
            }else if (HomeActivity.equalStrings(owner.pref.getString("mapSelect","")!!,"Hybrid")){
                rb_hybrid.isSelected = true
            }else{
                rb_normal.isSelected = true
            }
        }else{
            rb_normal.isSelected = true
        }
        // Each radio view switches the map type on touch. Passing this lets the touch listeners
        // reach owner.googleMap and owner.editor.
        rb_normal.setOnTouchListener(SelectNormalMapTouchListener(this))

        rb_satellite.setOnTouchListener(SelectSatelliteMapTouchListener( this))

        rb_hybrid.setOnTouchListener(SelectHybridMapTouchListener( this))

        // mRenderer is a companion field read by MapClickListener and the info window listeners.
        // It must be assigned before any click can reach them.
        owner.mClusterManager = ClusterManager(owner.context!!, owner.googleMap)
        mRenderer = owner.ItemRenderer()
        owner.mClusterManager!!.renderer = mRenderer
        // On camera idle the cluster manager re-clusters, so zooming regroups the points.
        owner.googleMap!!.setOnCameraIdleListener(owner.mClusterManager)
        // The map hands info windows to the marker manager, which uses CustomInfoWindowAdapter for
        // markers in the item collection.
        owner.googleMap!!.setInfoWindowAdapter(owner.mClusterManager!!.markerManager)
        owner.mClusterManager!!.markerCollection.setOnInfoWindowAdapter(owner.CustomInfoWindowAdapter())
        // Marker and info window taps go to the cluster manager, which then calls the cluster and
        // item listeners set below.
        owner.googleMap!!.setOnMarkerClickListener(owner.mClusterManager)
        owner.googleMap!!.setOnInfoWindowClickListener(owner.mClusterManager)
        owner.googleMap!!.setOnMapClickListener(MapClickListener(this))
        owner.mClusterManager!!.setOnClusterClickListener(ClusterClickListener(this))

        owner.mClusterManager!!.setOnClusterItemClickListener(ClusterItemClickListener(this))

        owner.mClusterManager!!.setOnClusterItemInfoWindowClickListener(ClusterItemInfoWindowClickListener)

        // An exception while starting Clustering is printed and swallowed, so DrawPolyline still
        // starts.
        try {
            owner.Clustering().execute()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        owner.DrawPolyline().execute()
    }
}
