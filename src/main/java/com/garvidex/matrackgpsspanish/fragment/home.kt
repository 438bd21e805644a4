/*
 * Shows every driver the server reports as a marker on a map, and shows a detail panel for the
 * driver whose marker is tapped. A reload starts from onMapLoaded, from the restart button or from
 * a 60-second timer. Each reload goes through currentlocation to getCurrentLocation, which parses
 * the reply into parallel per-driver arrays in the companion object; loadMap then turns those
 * arrays into markers and fits the camera to them. A marker tap sets current_ind and calls
 * loadAddress, which tries web reverse geocoding, falls back to the platform Geocoder, and ends in
 * showInfoWindow. Every user-facing string is picked at the call site: the "language" preference
 * "0" selects English resources, and any other value selects the _esp ones.
 */
package com.garvidex.matrackgpsspanish.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.res.ResourcesCompat
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.util.Log
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.garvidex.matrackgpsspanish.CreatePostString
import com.garvidex.matrackgpsspanish.CustomHttpClient
import com.garvidex.matrackgpsspanish.R
import com.garvidex.matrackgpsspanish.activity.HomeActivity
import com.garvidex.matrackgpsspanish.activity.SplashScreen
import com.garvidex.matrackgpsspanish.db.DatabaseHelper
import com.garvidex.matrackgpsspanish.util.Util

import java.util.ArrayList
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class home : Fragment(), GoogleMap.OnMapLoadedCallback, OnMapReadyCallback {


    /**
     * The per-driver arrays are parallel, so index i in lat, lng, Name, Battery, LastRead, Speed,
     * Direction and Event all describe the same driver. getCurrentLocation sizes all of them to
     * num_drivers. Because they live in the companion, they are shared by every instance of this
     * fragment and outlive any single view.
     */
    companion object{

        /**
         * Address of the driver at current_ind. loadAddress sets it to "" before each lookup, and
         * getGeocodeAddress or getLocationAndroidGeocoder fills it in.
         */
        var Address: String? = ""

        var lat: Array<Double?>? = null
        var lng: Array<Double?>? = null
        var Name: Array<String?>? = null
        var Battery: Array<String?>? = null
        var LastRead: Array<String?>? = null
        /**
         * Speed, Direction and Event are lateinit rather than nullable, and isDataPresent does not
         * check them. Their first assignment happens in getCurrentLocation.onPostExecute.
         */
        lateinit var Speed: Array<String?>
        lateinit var Direction: Array<String?>
        lateinit var Event: Array<String?>
        /**
         * Number of entries in the last parsed driverdata array. loadMap sizes marker_list from
         * it.
         */
        var num_drivers: Int = 0

        /**
         * marker_list[i] is the marker for driver i. It is null when that driver had no
         * coordinates or adding the marker threw. onMarkerClick maps a tapped marker back to i by
         * comparing positions.
         */
        var marker_list: Array<Marker?>? = null
        lateinit var current_marker: Marker
        /**
         * Index into the parallel arrays of the driver last tapped. loadAddress, both geocoding
         * tasks, showInfoWindow and the "map it" click all read it.
         */
        var current_ind: Int = 0
        var googleMap: GoogleMap? = null
        /**
         * Last raw reply body, written by both getGeocodeAddress and getCurrentLocation.
         */
        var response: String? = null
        /**
         * Single-thread scheduler that runs timerTask. It is created in onStart or onResume only
         * when absent or already shut down, and it is shut down in onPause and onStop.
         */
        var scheduledThreadPoolExecutor: ScheduledThreadPoolExecutor? = null

        lateinit var rootView: View

        lateinit var rb_hybrid: Button
        lateinit var rb_satellite: Button
        lateinit var  rb_normal: Button

        lateinit var tvClose: ImageView
        lateinit var zoomminus: ImageView
        lateinit var zoomplus: ImageView

        private var TAG : String = "Maps Acitivty"

        /**
         * These progress views are looked up in the host activity's layout, not in rootView.
         */
        lateinit var progressLayout: LinearLayout
        lateinit var progressBar: ProgressBar
        lateinit var progressText: TextView
        lateinit var batteryLevel : ImageView
        /**
         * Read from resources in onCreateView and appended as the key parameter of the
         * reverse-geocoding request.
         */
        lateinit var google_maps_api : String

    }

    /**
     * Credential read from DatabaseHelper and sent with every currentlocation request.
     */
    lateinit var authcode: String
    /**
     * Camera bounds covering all placed markers. closeInfoWindowLayout moves the camera back to
     * them.
     */
    private var bounds: LatLngBounds? = null
    private var builder: LatLngBounds.Builder? = null
    internal lateinit var credentialStore: DatabaseHelper
    lateinit var editor: SharedPreferences.Editor
    lateinit var infowindowlayout: LinearLayout
    /**
     * Only onDestroy sets this to true, and the other lifecycle callbacks reset it to false.
     * getCurrentLocation reads it to skip the progress overlay and to ignore a reply that arrives
     * after destruction.
     */
    private var isDestroyed: Boolean = false
    protected var mLastLocation: Location? = null
    internal var mapView: MapView? = null
    lateinit var pref: SharedPreferences
    /**
     * Kept from onAttach so the background Geocoder task has a Context to build the Geocoder with.
     */
    var thisContext: Context? = null
    lateinit var tvAddress : TextView
    lateinit var tvBattery : TextView
    lateinit var tvDate: TextView
    lateinit var tvDirection : TextView
    lateinit var tvEvent : TextView
    lateinit var tvMapIt : TextView
    lateinit var tvName : TextView
    lateinit var tvSpeed : TextView

    /**
     * Bolds characters from startInd up to, but not including, endInd. Example: "Speed: 40 mi/h"
     * with 0 and 5 bolds "Speed". With INCLUSIVE_INCLUSIVE, text later inserted at either edge of
     * the span is bolded too.
     */
    fun getSpannedText(str: String, startInd: Int, endInd: Int): SpannableStringBuilder {

        val texts = SpannableStringBuilder(str)
        texts.setSpan(StyleSpan(Typeface.BOLD), startInd, endInd, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

        return texts
    }

    // Periodically reloads the driver locations, on the main thread (the executor calls it on its own)
    internal var timerTask: Runnable = Runnable { activity?.runOnUiThread {
        // The activity?. above drops a tick while the fragment is detached. This check repeats
        // inside the posted block because the activity can start finishing between posting and
        // running.
        if (activity != null && !activity!!.isFinishing) {
            val connectivityManager: ConnectivityManager = activity!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo

            if (activeNetwork != null && activeNetwork.isConnected) {
                currentlocation()
            } else {
                Toast.makeText(context, if(pref.getString("language","0") == "0") R.string.internet_connectivity_check else R.string.internet_connectivity_check_esp, Toast.LENGTH_SHORT).show()
            }
        }
    } }
    /**
     * Returns true once getCurrentLocation has assigned all five nullable arrays. The declared
     * type is nullable, but the expression never yields null.
     */
    fun isDataPresent(): Boolean? {
        return (lat != null && lng != null && Name != null && Battery != null && LastRead != null)
    }

    /**
     * Looks up the address of the driver at current_ind. It clears Address, builds a
     * reverse-geocoding URL from that driver's lat, lng and the API key, and runs
     * getGeocodeAddress, whose onPostExecute opens the info window or falls back to the platform
     * geocoder. With no network it only shows a toast, so the panel does not open.
     */
    fun loadAddress() {
        if (activity == null) return

        if (activity!!.isFinishing) return

        val connectivityManager: ConnectivityManager = activity!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo

        if (activeNetwork != null && activeNetwork.isConnected) {
            Address = ""
            try {
                val url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + lat!![current_ind]!!.toString() + "," + lng!![current_ind]!!.toString() + "&key=" + google_maps_api
                getGeocodeAddress().execute(url)
            } catch (Ex: Exception) {
                Ex.printStackTrace()
            }
        } else {
            Toast.makeText(context, if(pref.getString("language","0") == "0") R.string.internet_connectivity_check else R.string.internet_connectivity_check_esp, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Finds a drawable by name at runtime through getIdentifier, decodes it and scales it to width
     * by height without filtering. It returns null when the fragment is not added or decoding
     * fails. loadMap requests "markericon" at 90 by 90.
     */
    fun resizeMapIcons(iconName: String, width: Int, height: Int): Bitmap? {
        var imageBitmap: Bitmap? = null
        if (isAdded) {
            try {
                imageBitmap = BitmapFactory.decodeResource(resources, resources.getIdentifier(iconName, "drawable", context!!.packageName))
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        if (imageBitmap != null) {
            try {
                imageBitmap = Bitmap.createScaledBitmap(imageBitmap, width, height, false)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        return imageBitmap

    }

    /**
     * Inflates the map layout, binds views, sets the map-type button labels for the current
     * language, records this screen in preferences and wires the restart button. It does not load
     * any data; the first load waits for onMapLoaded.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.map_fragment, container, false)
        isDestroyed = false

        // The "DataStore" preferences hold the language flag, the current server, "curfile", saved
        // credentials and the driver list written after each load.
        pref = context!!.getSharedPreferences("DataStore", Context.MODE_PRIVATE)
        editor = pref.edit()

        rb_normal = rootView.findViewById(R.id.rb_normal)
        rb_normal.text  = if(pref.getString("language","0") == "0") resources.getString(R.string.standard_view) else resources.getString(R.string.standard_view_esp)
        rb_satellite = rootView.findViewById(R.id.rb_satellite)
        rb_satellite.text  = if(pref.getString("language","0") == "0") resources.getString(R.string.satellite_view) else resources.getString(R.string.satellite_view_esp)
        rb_hybrid = rootView.findViewById(R.id.rb_hybrid)
        rb_hybrid.text  = if(pref.getString("language","0") == "0") resources.getString(R.string.hybrid_view) else resources.getString(R.string.hybrid_view_esp)
        zoomminus = rootView.findViewById(R.id.zoomminus)
        zoomplus = rootView.findViewById(R.id.zoomplus)
        progressLayout = activity!!.findViewById(R.id.progressLayout)
        progressBar = activity!!.findViewById(R.id.progressbar)
        progressText = activity!!.findViewById(R.id.progressText)
        infowindowlayout = rootView.findViewById(R.id.infowindowlayout)
        tvDate = rootView.findViewById(R.id.tv_lastread)
        tvBattery = rootView.findViewById(R.id.tv_battery)
        tvAddress = rootView.findViewById(R.id.tv_address)
        tvName = rootView.findViewById(R.id.tv_name)
        tvMapIt = rootView.findViewById(R.id.tv_mapit)
        tvSpeed = rootView.findViewById(R.id.tv_speed)
        tvEvent = rootView.findViewById(R.id.tv_event)
        tvDirection = rootView.findViewById(R.id.tv_direction)
        tvClose = rootView.findViewById(R.id.tv_close)
        batteryLevel = rootView.findViewById(R.id.battery_level)
        google_maps_api = resources.getString(R.string.googlemaps_api_key)
        credentialStore = DatabaseHelper()
        authcode = credentialStore.getAuthcode()

        // Writes "home" to "curfile" only when the stored value differs, which avoids a
        // synchronous commit on every view creation.
        if (pref.getString("curfile","") == null || !HomeActivity.equalStrings(pref.getString("curfile","")!!, "home")) {
            editor.putString("curfile", "home")
            editor.commit()
        }

        // The restart button forces an immediate reload, with the same finishing-activity and
        // connectivity checks as the timer.
        rootView.findViewById<ImageView>(R.id.restart).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (activity == null) return
                if (activity!!.isFinishing) return

                val connectivityManager: ConnectivityManager = activity!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo

                if (activeNetwork != null && activeNetwork.isConnected) {
                    currentlocation()
                } else {
                    Toast.makeText(context, if(pref.getString("language","0") == "0") R.string.internet_connectivity_check else R.string.internet_connectivity_check_esp, Toast.LENGTH_SHORT).show()
                }
            }
        })

        return rootView
    }

    /**
     * Checks the stored server against the R.array.url list. If it is not valid, shows a toast and
     * restarts at SplashScreen with a cleared task. Otherwise it posts operation=currentlocation
     * plus authcode to the server joined with a language-specific path, and getCurrentLocation
     * handles the reply.
     */
    fun currentlocation() {
        val currentServer = pref.getString("currentServer","")
        val urls = activity!!.resources.getStringArray(R.array.url)

        if(!Util.isValidUrl(currentServer,urls)) {
            Toast.makeText(context,if(pref.getString("language","0") == "0") R.string.server_connection_issue else R.string.server_connection_issue_esp,Toast.LENGTH_SHORT).show()
            startActivity(Intent(activity as Context, SplashScreen::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }

        val url = currentServer + getString(if(pref.getString("language","0") == "0") R.string.current_location_url else R.string.currentlocation_url_esp)
        var nameValuePairs = ArrayList<Pair<String,String>>()
        nameValuePairs.add(Pair<String, String>("operation", "currentlocation"));
        nameValuePairs.add(Pair("authcode",authcode));
        val posts_Current_Location = CreatePostString.createPostString(nameValuePairs)
        // The task reads params[0] as the URL and params[1] as the encoded body, so the order here
        // must match.
        getCurrentLocation().execute(url, posts_Current_Location)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        thisContext = context
    }

    /**
     * A MapView only works if its host forwards lifecycle calls, so this method forwards onCreate
     * and onResume, and the overrides below forward onResume, onPause, onSaveInstanceState,
     * onLowMemory and onDestroy. The async callback stores the map in the companion and registers
     * this fragment for onMapLoaded, which triggers the first data request.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isDestroyed = false
        mapView = rootView.findViewById<MapView>(R.id.mapView)
        try {
            if (mapView != null) {
                mapView!!.onCreate(savedInstanceState)
            }
            mapView!!.onResume()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            // Initializes the Maps classes before any factory, such as BitmapDescriptorFactory in
            // loadMap, is used.
            MapsInitializer.initialize(activity!!.applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        mapView!!.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(map: GoogleMap?) {

                map!!.uiSettings.setMapToolbarEnabled(false)
                // This turns on the blue my-location dot; the toolbar and zoom buttons are
                // configured on the lines around it.
                map.isMyLocationEnabled = true

                googleMap = map

                googleMap!!.uiSettings.isZoomControlsEnabled = true
                // this@home refers to the fragment's own onMapLoaded, not to the anonymous
                // callback above.
                googleMap!!.setOnMapLoadedCallback(this@home)
            }
        })
    }
    /**
     * If the map is not ready yet, shows a reload dialog. Otherwise it clears old markers, adds
     * one per driver with both coordinates, and fits the camera to them with 80 px padding. If the
     * fitted zoom exceeds 14, as with a single driver or drivers close together, it recentres on
     * the mean position at zoom 14. Example: drivers at (10.000, 20.000) and (10.002, 20.002) are
     * centred on (10.001, 20.001).
     */
    fun loadMap() {
        if (googleMap == null) {
            if (activity != null && !activity!!.isFinishing) {
                val popup_dlg = AlertDialog.Builder(activity)
                popup_dlg.create()
                popup_dlg.setMessage(if(pref.getString("language","0") == "0") resources.getString(R.string.google_map_reload) else resources.getString(R.string.google_map_reload_esp))
                popup_dlg.setNeutralButton(if(pref.getString("language","0") == "0") resources.getString(R.string.ok) else resources.getString(R.string.ok_esp)) { dialog, _ ->
                    dialog.dismiss()
                }
                popup_dlg.show()
            }
        } else {
            googleMap!!.clear()
            if (isDataPresent()!!) {
                // Empty arrays fall through to the "no data" dialog below. Arrays that were never
                // assigned go to the "data sync issue" dialog instead.
                if (lat!!.size > 0 && lng!!.size > 0) {
                    marker_list = arrayOfNulls<Marker>(num_drivers)
                    builder = LatLngBounds.Builder()
                    // Becomes true once at least one point is in the builder. Building
                    // LatLngBounds with no points throws, so the camera only moves when this is
                    // set.
                    var boundset = false
                    if (marker_list != null) {
                        for (i in marker_list!!.indices) {
                            try {
                                if (lat!![i] != null && lng!![i] != null) {
                                    // Each driver gets its own scaled bitmap, decoded again on
                                    // every loop pass.
                                    marker_list!![i] = googleMap!!.addMarker(MarkerOptions()
                                            .position(LatLng(lat!![i]!!, lng!![i]!!))
                                            .icon(BitmapDescriptorFactory.fromBitmap(resizeMapIcons("markericon", 90, 90))))

                                    if (marker_list!![i] != null) {
                                        builder!!.include(marker_list!![i]!!.position)
                                        boundset = true
                                    } else {
                                        Log.w(TAG, "marker_list is null at index $i")
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    } else {
                        Log.w(TAG, "marker_list is null")
                    }


                    if (boundset) {
                        bounds = builder!!.build()
                        googleMap!!.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 80))
                        // Zoom is checked after the bounds move, because newLatLngBounds alone can
                        // zoom far in when all points nearly coincide.
                        if (googleMap!!.cameraPosition.zoom > 14) {
                            var sumLat = 0.0
                            var sumLng = 0.0

                            for (i in 0 until lat!!.size) {
                                sumLat += lat!![i]!!
                                sumLng += lng!![i]!!
                            }

                            sumLat = sumLat / lat!!.size.toDouble()
                            sumLng = sumLng / lng!!.size.toDouble()

                            googleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(sumLat, sumLng), 14f))
                        }
                    }

                    // Finds the tapped marker's index by exact coordinate match, so two drivers at
                    // the same position resolve to the lower index. It frames the point with 60 px
                    // padding and drops the zoom to 13 if it would exceed 15. Returning true
                    // consumes the event, so the map neither shows its own info window nor
                    // recentres; the custom panel opens through loadAddress instead.
                    googleMap!!.setOnMarkerClickListener(object : GoogleMap.OnMarkerClickListener {
                        override fun onMarkerClick(marker: Marker): Boolean {
                            for (i in marker_list!!.indices) {
                                if (marker_list!![i] != null) {
                                    if (marker_list!![i]!!.position.latitude == marker.position.latitude && marker_list!![i]!!.position.longitude == marker.position.longitude) {
                                        current_marker = marker
                                        current_ind = i
                                        val markerbuilder = LatLngBounds.Builder()
                                        markerbuilder.include(marker.position)
                                        val markerbounds = markerbuilder.build()
                                        googleMap!!.moveCamera(CameraUpdateFactory.newLatLngBounds(markerbounds, 60))
                                        if (googleMap!!.cameraPosition.zoom > 15) {
                                            googleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(marker.position.latitude, marker.position.longitude), 13f))
                                        }
                                        break
                                    }
                                } else {
                                    Log.w(TAG, "marker_list is null at index $i")
                                }
                            }
                            // This runs even when no index matched, so the previous current_ind is
                            // used.
                            loadAddress()
                            return true
                        }
                    })

                    googleMap!!.setOnInfoWindowClickListener(object : GoogleMap.OnInfoWindowClickListener {
                        override fun onInfoWindowClick(marker: Marker) {
                        }
                    })

                    // Returning here skips the "no data" dialog, which is only for empty
                    // coordinate arrays.
                    return
                }
                if (activity != null && !activity!!.isFinishing) {
                    val popup_dlg = AlertDialog.Builder(activity)
                    popup_dlg.create()
                    popup_dlg.setMessage(if(pref.getString("language","0") == "0") R.string.no_data_available else R.string.no_data_available_esp)
                    popup_dlg.setNeutralButton(activity!!.resources.getString(if(pref.getString("language","0") == "0") R.string.ok else R.string.ok_esp)) { dialog, _ ->
                        dialog.dismiss()
                    }
                    popup_dlg.show()
                }
            } else if (activity != null && !activity!!.isFinishing) {
                val popup_dlg = AlertDialog.Builder(activity)
                popup_dlg.create()
                popup_dlg.setTitle(if(pref.getString("language","0") == "0") R.string.data_sync_issue else R.string.data_sync_issue_esp)
                popup_dlg.setMessage(if(pref.getString("language","0") == "0") R.string.re_login_and_try_again else R.string.re_login_and_try_again_esp)
                popup_dlg.setNeutralButton(activity!!.resources.getString(if(pref.getString("language","0") == "0") R.string.ok else R.string.ok_esp)) { dialog, _ ->
                    dialog.dismiss()
                }
                popup_dlg.show()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        try {
            if (mapView != null) {
                mapView!!.onSaveInstanceState(outState)
            } else {
                Log.w(TAG, "MapView is null")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Besides forwarding to the MapView, this starts the reload timer, whose first tick comes 60 s
     * after start and then every 60 s. It also hides the progress overlay and the detail panel;
     * closing the panel moves the camera back to all drivers.
     */
    override fun onResume() {
        super.onResume()
        try {
            if (mapView != null) {
                mapView!!.onResume()
            } else {
                Log.w(TAG, "MapView is null")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // onStart and onResume both come through this guard, so only one executor is created per
        // start.
        if (scheduledThreadPoolExecutor == null || scheduledThreadPoolExecutor!!.isShutdown) {
            scheduledThreadPoolExecutor = ScheduledThreadPoolExecutor(1)
            scheduledThreadPoolExecutor!!.scheduleAtFixedRate(timerTask, 60, 60, TimeUnit.SECONDS)
        }

        dismissProgressDialog()
        closeInfoWindowLayout()
        isDestroyed = false
    }

    /**
     * shutdown lets a running tick finish, but by default a ScheduledThreadPoolExecutor cancels
     * future runs of periodic tasks once shut down.
     */
    override fun onPause() {
        super.onPause()
        try {
            if (mapView != null) {
                mapView!!.onPause()
            } else {
                Log.w(TAG, "MapView is null")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (scheduledThreadPoolExecutor != null) {
            Log.i("lc", "timer shutdown")
            scheduledThreadPoolExecutor!!.shutdown()
        }

        dismissProgressDialog()
        closeInfoWindowLayout()
        isDestroyed = false
    }

    /**
     * isDestroyed is set first so that a getCurrentLocation reply arriving later only hides the
     * overlay and returns.
     */
    override fun onDestroy() {
        isDestroyed = true
        dismissProgressDialog()
        closeInfoWindowLayout()
        super.onDestroy()
        try {
            if (mapView != null) {
                mapView!!.onDestroy()
            } else {
                Log.w(TAG, "MapView is null")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onStart() {
        super.onStart()
        if (scheduledThreadPoolExecutor == null || scheduledThreadPoolExecutor!!.isShutdown) {
            scheduledThreadPoolExecutor = ScheduledThreadPoolExecutor(1)
            scheduledThreadPoolExecutor!!.scheduleAtFixedRate(timerTask, 60, 60, TimeUnit.SECONDS)
        }
        isDestroyed = false
    }

    /**
     * Same timer shutdown and UI reset as onPause. onStart recreates the executor because
     * isShutdown is then true.
     */
    override fun onStop() {
        super.onStop()

        if (scheduledThreadPoolExecutor != null) {
            scheduledThreadPoolExecutor!!.shutdown()
        }

        dismissProgressDialog()
        closeInfoWindowLayout()
        isDestroyed = false
    }

    override fun onLowMemory() {
        super.onLowMemory()
        try {
            if (mapView != null) {
                mapView!!.onLowMemory()
            } else {
                Log.w(TAG, "MapView is null")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        dismissProgressDialog()
        closeInfoWindowLayout()
    }

    /**
     * Acts only while the overlay is visible. Besides hiding it, it re-enables the map gestures
     * that showInfoWindow turns off.
     */
    private fun dismissProgressDialog() {
        if (progressLayout.visibility == View.VISIBLE) {

            progressText.text = ""
            progressLayout.visibility = View.GONE

            if (googleMap != null) {
                googleMap!!.uiSettings.isZoomGesturesEnabled = true
                googleMap!!.uiSettings.isRotateGesturesEnabled = true
                googleMap!!.uiSettings.isScrollGesturesEnabled = true
            }
        }
    }

    override fun onMapReady(map: GoogleMap) {
        googleMap = map
    }

    /**
     * Called once map tiles have loaded; this is where the first driver data request is made.
     */
    override fun onMapLoaded() {
        if (activity == null) return

        if (activity!!.isFinishing) return

        val connectivityManager: ConnectivityManager = activity!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo

        if (activeNetwork != null && activeNetwork.isConnected) {
            currentlocation();
        } else {
            Toast.makeText(context, if(pref.getString("language","0") == "0") R.string.internet_connectivity_check else R.string.internet_connectivity_check_esp, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Hides the detail panel (INVISIBLE keeps its layout space), unlocks gestures and returns the
     * camera to the all-driver bounds. If the zoom is then above 13, it recentres on the mean
     * driver position at zoom 13. This threshold is lower than the 14 used by loadMap.
     */
    fun closeInfoWindowLayout() {
        infowindowlayout.visibility = View.INVISIBLE

        if (googleMap != null) {
            googleMap!!.uiSettings.isZoomGesturesEnabled = true
            googleMap!!.uiSettings.isRotateGesturesEnabled = true
            googleMap!!.uiSettings.isScrollGesturesEnabled = true

            if (bounds != null) {
                googleMap!!.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 80))
            }

            // A reply that failed partway leaves drivers without coordinates; the camera then stays
            // on the bounds.
            if (googleMap!!.cameraPosition.zoom > 13 && lat != null && lng != null && !lat!!.contains(null) && !lng!!.contains(null)) {
                var sumLat = 0.0
                var sumLng = 0.0

                for (i in 0 until lat!!.size) {
                    sumLat += lat!![i]!!
                    sumLng += lng!![i]!!
                }

                sumLat /= lat!!.size.toDouble()
                sumLng /= lng!!.size.toDouble()

                googleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(sumLat, sumLng), 13f))
            }
        }
    }

    /**
     * Fills the detail panel from the arrays at current_ind, skipping and logging null fields. The
     * bold label length depends on the language: 0–9 bolds "Velocidad" and 0–14 bolds "Última
     * lectura". It then shows the panel and locks zoom, rotate and scroll gestures until
     * closeInfoWindowLayout or dismissProgressDialog unlocks them.
     */
    fun showInfoWindow() {
        // The listener is reattached on every call; closing the panel only hides it.
        tvClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                closeInfoWindowLayout()
            }
        })
        if (Name!![current_ind] != null) {
            tvName.text = Name!![current_ind]
        } else {
            Log.w(TAG, "Name value null for index" + current_ind)
        }

        if (Speed[current_ind] != null) {
            // The unit suffix depends only on the language; the number from the server is shown
            // unconverted.
            var speedstr =  (if(pref.getString("language","0") == "0") "Speed: " else  "Velocidad: " ) + Speed[current_ind] + if(pref.getString("language","0") == "0") " mi/h" else  " km/h"
            tvSpeed.text = getSpannedText(speedstr, 0, if(pref.getString("language","0") == "0") 5 else 9)
        } else {
            Log.w(TAG, "Speed value null for index" + current_ind)
        }
        if (Direction[current_ind] != null) {
            var direction : String  = Direction[current_ind]!!
            if(pref.getString("language","0").equals("1")) {
                // Maps the compass letters that differ in Spanish: W to O, NW to NO and SW to SO.
                // Every other value passes through unchanged.
                direction = if(direction.equals("W")) "O" else (if(direction.equals("NW")) "NO" else (if(direction.equals("SW")) "SO" else direction))
            }
            tvDirection.text = getSpannedText("Dir.: " + direction,0,4)
        } else {
            Log.w(TAG, "Direction value null for index" + current_ind)
        }

        if (Event[current_ind] != null) {
            var event: String = ((if(pref.getString("language","0") == "0") "Event: " else  "Evento: " ) + Event[current_ind])
            tvEvent.text = getSpannedText(event,0,if(pref.getString("language","0") == "0") 5 else 6)
        } else {
            Log.w(TAG, "Event value null for index" + current_ind)
        }

        if (LastRead!![current_ind] != null) {
            var str : String = (if(pref.getString("language","0") == "0") "Last Read: " else  "Última lectura: Hace " ) + LastRead!![current_ind]
            if(pref.getString("language","0") == "1") {
                // The Spanish label already starts with "Hace", so "ago" is dropped and "days" and
                // "minutes" are translated. Other English words in the server's text stay as they
                // are.
                str = str.replace("days","dias").replace("minutes","minutos").replace("ago","")
            }
            tvDate.text = getSpannedText(str,0,if(pref.getString("language","0") == "0") 9 else 14)
        } else {
            Log.w(TAG, "LastRead value null for index" + current_ind)
        }
        val res = resources
        if (Battery!![current_ind] != null) {
            tvBattery.text = Battery!![current_ind] + "%"

            // Text that is not a number becomes NaN, which fails every comparison below and lands
            // on the final else. Exactly 0 gets battery0, and each later band is 17 wide. Example:
            // "50" is 50.0, which falls in [34, 51) and gets battery3. Negative values also reach
            // the else.
            val level = Battery!![current_ind]!!.toDoubleOrNull() ?: Double.NaN
            if (level == 0.0) {
                batteryLevel.setImageDrawable(ResourcesCompat.getDrawable(res, R.drawable.battery0, null))
            } else if (level >= 0 && level < 17) {
                batteryLevel.setImageDrawable(ResourcesCompat.getDrawable(res, R.drawable.battery1, null))
            } else if (level >= 17 && level < 34) {
                batteryLevel.setImageDrawable(ResourcesCompat.getDrawable(res, R.drawable.battery2, null))
            } else if (level >= 34 && level < 51) {
                batteryLevel.setImageDrawable(ResourcesCompat.getDrawable(res, R.drawable.battery3, null))
            } else if (level >= 51 && level < 68) {
                batteryLevel.setImageDrawable(ResourcesCompat.getDrawable(res, R.drawable.battery4, null))
            } else if (level >= 68 && level < 85) {
                batteryLevel.setImageDrawable(ResourcesCompat.getDrawable(res, R.drawable.battery5, null))
            } else if (level >= 85 && level < 97) {
                batteryLevel.setImageDrawable(ResourcesCompat.getDrawable(res, R.drawable.battery6, null))
            } else if (level >= 97) {
                batteryLevel.setImageDrawable(ResourcesCompat.getDrawable(res, R.drawable.battery7, null))
            } else {
                batteryLevel.setImageDrawable(ResourcesCompat.getDrawable(res, R.drawable.battery4, null))
            }
        } else {
            Log.w(TAG, "Battery value null for index" + current_ind)
        }

        // Address is "" rather than null after a lookup that both geocoders failed, so the label
        // still shows with no text after it.
        if (Address != null) {
            var address : String = (if(pref.getString("language","0") == "0") "Address: " else  "Localización: ") + Address
            tvAddress.text = getSpannedText(address,0,if(pref.getString("language","0") == "0") 7 else 12)
        } else {
            Log.w(TAG, "Address null for index" + current_ind)
        }
        tvMapIt.text = getString(if(pref.getString("language","0") == "0") R.string.map_it else R.string.map_it_esp)
        tvMapIt.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Reads current_ind at click time and opens the driver's coordinates in an
                // external map viewer through ACTION_VIEW.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=" + lat!![current_ind] + "," + lng!![current_ind]))
                startActivity(intent)
            }
        })
        infowindowlayout.visibility = View.VISIBLE
        googleMap!!.uiSettings.isZoomGesturesEnabled = false
        googleMap!!.uiSettings.isRotateGesturesEnabled = false
        googleMap!!.uiSettings.isScrollGesturesEnabled = false
    }

    /**
     * Reverse geocoding through the web API. doInBackground returns the body, or null if the
     * request throws. onPostExecute takes formatted_address from the first result; if that is
     * empty, it joins each component's long_name with ", ", so components "A" and "B" give "A, B".
     */
    private inner class getGeocodeAddress : AsyncTask<String, Void, String>() {


        override fun doInBackground(vararg url: String): String? {
            try {
                response = CustomHttpClient.executeHttpPost(url[0])
                return response!!
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return null
        }

        override fun onPostExecute(result: String?) {

            // A parse error or missing key is caught below and leaves Address as "", which leads
            // to the fallback.
            if (result != null && result != "") {

                try {
                    val objResult = JSONObject(result)
                    val results = objResult.getJSONArray("results")
                    if (results != null && results.length() > 0) {
                        val obj = results.getJSONObject(0)
                        Address = obj.get("formatted_address").toString()


                        if (Address == "") {
                            val address_components = JSONArray(obj.get("address_components").toString())
                            for (i in 0 until address_components.length()) {
                                try {
                                    val obj = address_components.getJSONObject(i)
                                    if (obj != null) {

                                        try {
                                            val longName = obj.get("long_name").toString()
                                            // Address is "" at this point, so the first component
                                            // has no leading separator.
                                            if (i == 0) {
                                                Address = Address + longName
                                            } else {
                                                Address = "$Address, $longName"
                                            }
                                        } catch (ex: Exception) {
                                            ex.printStackTrace()
                                        }
                                    }
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                }
                            }
                        }
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

            // Any failure above ends with an empty Address, which hands the lookup to the platform
            // geocoder. Only that path leads to showInfoWindow without a web result.
            if (Address != null && Address != "") {
                showInfoWindow()
            } else {
                getLocationAndroidGeocoder().execute()
            }
        }

    }

    /**
     * Fallback reverse geocoding with the platform Geocoder, which does blocking I/O and so runs
     * in doInBackground. It uses the first address line if present, or else joins locality, admin
     * area and country code with spaces. It returns "" when there is no context, the lookup throws
     * or nothing is found.
     */
    private inner class getLocationAndroidGeocoder : AsyncTask<String, Void, String>() {


        override fun doInBackground(vararg url: String): String {
            var address = ""

            if (thisContext != null) {
                val geocoder = Geocoder(thisContext)
                var addresses: List<Address>? = null

                try {
                    addresses = geocoder.getFromLocation(lat!![current_ind]!!,lng!![current_ind]!!,1)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

                val obj: Address? = if (addresses != null && !addresses.isEmpty()) addresses[0] else null

                if (obj != null) {
                    if (obj.getAddressLine(0) == null) {
                        // Example: locality "X", admin area null and country code "Y" give "X Y".
                        // A missing middle part adds no extra space.
                        address += if (obj.locality == null) "" else obj.locality + " "
                        address += if (obj.adminArea == null) "" else obj.adminArea + " "
                        address += if (obj.countryCode == null) "" else obj.countryCode
                    } else {
                        address = obj.getAddressLine(0)
                    }
                }
            }

            return address
        }

        override fun onPostExecute(result: String?) {

            if (result != null && result != "") {
                Address = result
            }

            // The panel opens even on an empty result, so the user still sees speed, battery and
            // the other fields.
            showInfoWindow()
        }

    }

    /**
     * Loads all drivers. onPreExecute shows the host's progress overlay unless the fragment is
     * destroyed. doInBackground posts params[1] to params[0] and returns the body or null.
     * onPostExecute parses the reply and then shows one of three dialogs (authentication, sync or
     * no data) or calls loadMap.
     */
    inner class getCurrentLocation : AsyncTask<String, Void, String>(), DialogInterface.OnCancelListener {

        override fun onPreExecute() {
            super.onPreExecute()

            if (!isDestroyed) {
                progressLayout.visibility = View.VISIBLE
                progressText.text = if(pref.getString("language","0") == "0")  resources.getString(R.string.please_wait) else resources.getString(R.string.please_wait_esp)
            }
        }

        override fun doInBackground(vararg url: String): String? {
            try {
                response = CustomHttpClient.executeHttpPost(url[0],url[1])
                return response!!
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        override fun onCancel(dialog: DialogInterface) {
            cancel(true)
        }

        override fun onPostExecute(result: String?) {
            // These run before the isDestroyed check so the overlay never stays up. They touch
            // lateinit views, which onCreateView must already have set.
            dismissProgressDialog()
            closeInfoWindowLayout()
            if (isDestroyed) return

            // Stays true when the reply is null or empty or parsing throws, which leads to the
            // sync-issue dialog. Example: a driver object missing "speed" throws inside the loop,
            // flag stays true, and the arrays keep null in the slots not yet filled.
            var flag = true
            response = result;

            if (response != null && response != "") {
                try {
                    val respJson = JSONObject(response)

                    // The comparison uses equals on the parsed value, so only the string "true"
                    // passes; a JSON boolean true does not.
                    if (respJson.get("status") == "true") {
                        val data = respJson.getJSONObject("data")
                        //drivername,lat,long,active,batterylevel
                        val allData = data.getJSONArray("driverdata")
                        num_drivers = allData.length()

                        // All arrays are replaced before parsing, so drivers from the previous
                        // reply never mix with the new ones.
                        Name = arrayOfNulls<String>(num_drivers)
                        lat = arrayOfNulls<Double>(num_drivers)
                        lng = arrayOfNulls<Double>(num_drivers)
                        LastRead = arrayOfNulls<String>(num_drivers)
                        Battery = arrayOfNulls<String>(num_drivers)
                        Speed = arrayOfNulls<String>(num_drivers)
                        Direction = arrayOfNulls<String>(num_drivers)
                        Event = arrayOfNulls<String>(num_drivers)


                        for (i in 0 until num_drivers) {
                            val `object` = allData.getJSONObject(i)
                            Name!![i] = `object`.get("drivername").toString()
                            // A coordinate that is not a number makes parseDouble throw, which is
                            // caught below with flag still true.
                            lat!![i] = java.lang.Double.parseDouble(`object`.get("lat").toString())
                            lng!![i] = java.lang.Double.parseDouble(`object`.get("long").toString())
                            LastRead!![i] = `object`.get("active").toString()
                            Battery!![i] = `object`.get("batterylevel").toString()
                            Speed[i] = `object`.get("speed").toString()
                            Direction[i] = `object`.get("direction").toString()
                            Event[i] = `object`.get("event").toString()
                        }

                    } else if (activity != null && !activity!!.isFinishing) {
                        val popup_dlg = AlertDialog.Builder(activity)
                        popup_dlg.create()
                        popup_dlg.setTitle(if(pref.getString("language","0") == "0") R.string.authentication_error else R.string.authentication_error_esp)
                        popup_dlg.setMessage(if(pref.getString("language","0") == "0") R.string.re_login else R.string.re_login_esp)
                        popup_dlg.setNeutralButton(activity!!.resources.getString(if(pref.getString("language","0") == "0") R.string.ok else R.string.ok_esp)) { dialog, _ ->


                            val editor = pref.edit()
                            editor.putString("username", "")
                            editor.putString("password", "")
                            editor.putBoolean("autologin", false)
                            editor.putBoolean("rememberme", false)
                            editor.commit()
                            credentialStore.setFlag(0, "", "", "", "", "")

                            dialog.dismiss()
                            // This happens inside the click, so activity is read again when the
                            // user taps, not when the dialog was built.
                            activity!!.finish()
                            startActivity(Intent(activity, SplashScreen::class.java))
                        }
                        popup_dlg.show()
                        return
                    }
                    flag = false

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (flag) {
                if (activity == null) return
                if (activity!!.isFinishing) return
                val popup_dlg = AlertDialog.Builder(activity)
                popup_dlg.create()
                popup_dlg.setTitle(if(pref.getString("language","0") == "0") R.string.data_sync_issue else R.string.data_sync_issue_esp)
                popup_dlg.setMessage(if(pref.getString("language","0") == "0") R.string.re_login_and_try_again else R.string.re_login_and_try_again_esp)
                popup_dlg.setPositiveButton(if(pref.getString("language","0") == "0") R.string.ok else R.string.ok_esp) { _, _ ->
                }
                popup_dlg.show()
            } else if (num_drivers == 0) {
                if (activity == null) return
                if (activity!!.isFinishing) return
                val popup_dlg = AlertDialog.Builder(activity)
                popup_dlg.create()
                popup_dlg.setMessage(if(pref.getString("language","0") == "0") R.string.no_data_available else R.string.no_data_available_esp)
                popup_dlg.setNeutralButton(activity!!.resources.getString(if(pref.getString("language","0") == "0") R.string.ok else R.string.ok_esp)) { _, _ ->
                }
                popup_dlg.show()
            } else {

                // mapSelect is reset to "Normal" after every successful load.
                editor.putString("mapSelect", "Normal")
                editor.commit()

                try {
                    // Stores the driver names as a JSON array string under "drivers". apply writes
                    // asynchronously, unlike the commit just above.
                    editor.putString("drivers",JSONArray(Name).toString())
                    editor.apply();
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                // Markers are rebuilt from the new arrays on every successful reload, including
                // each timer tick.
                loadMap()
            }
        }

    }

}
