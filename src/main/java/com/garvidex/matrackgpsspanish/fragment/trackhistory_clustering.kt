/*
 * Shows a driver's track history on a Google map. It reads the date range, data point filter and
 * driver from SharedPreferences, posts them to the server, parses the JSON array that comes back
 * into parallel per-point arrays, and feeds those arrays to map, cluster, polyline and info-window
 * helpers. Control starts in onCreateView, which checks connectivity and calls
 * getTrackhistoryPoints; getDataPoints runs the request and passes the data string to plotPoints,
 * which fills the arrays and calls loadMap. The AsyncTask inner classes all share the fragment's
 * arrays, googleMap and mClusterManager, plus the companion's views, mRenderer and clickedMarker,
 * so the map and cluster manager must exist before the clustering, bounds and polyline tasks run.
 * Given one item, clusteritemclickbounds records it as clickedMarker, moves the camera, and
 * geocodes the point through the web service and then Geocoder before reopening the info window
 * built by CustomInfoWindowAdapter.
 */
package com.garvidex.matrackgpsspanish.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Typeface
import android.location.Address
import android.location.Geocoder
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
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
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.google.maps.android.ui.IconGenerator
import com.garvidex.matrackgpsspanish.CreatePostString
import com.garvidex.matrackgpsspanish.CustomHttpClient
import com.garvidex.matrackgpsspanish.R
import com.garvidex.matrackgpsspanish.activity.HomeActivity
import com.garvidex.matrackgpsspanish.activity.SplashScreen
import com.garvidex.matrackgpsspanish.db.DatabaseHelper
import com.garvidex.matrackgpsspanish.util.ConvertUtil
import com.garvidex.matrackgpsspanish.util.DateUtil
import com.garvidex.matrackgpsspanish.util.MyItem
import com.garvidex.matrackgpsspanish.util.Util

import java.io.IOException

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements OnMapReadyCallback, but loadMap hands MapReadyListener(this) to getMapAsync;
 * onMapReady here only stores the map and turns off rotate gestures. Per-load state lives in the
 * fields below, while views and flags that static helpers read live in the companion object.
 */
class trackhistory_clustering: Fragment(), OnMapReadyCallback {

    /**
     * Shared text buffer. plotPoints, getDataPoints.doInBackground and
     * getLocationAddress.doInBackground all write it, so it holds whichever text was set last,
     * either track data or a geocoding reply.
     */
    internal var response: String? = ""
    /**
     * date through eventName, together with lat and lng, are parallel arrays that plotPoints sizes
     * to the JSON length minus one. Slot k holds JSON element k + 1, and MyItem.index points back
     * into these slots, so all of them must be replaced together.
     */
    lateinit var date: Array<String?>
    lateinit var time: Array<String?>
    lateinit var speed: Array<String?>
    lateinit var direction: Array<String?>
    lateinit var voltage: Array<String?>
    lateinit var event: Array<String?>
    lateinit var fuel: Array<String?>
    lateinit var mileage: Array<String?>
    lateinit var eventName: Array<String?>

    /**
     * Null until a plotPoints call sees more than one JSON element. A slot stays null when its
     * element failed to parse, and the map tasks treat null like 0.0 and skip that point.
     */
    var lat: Array<Double?>? = null
    var lng: Array<Double?>? = null
    var address: Array<String?>? = null
    internal var mapView: MapView? = null
    /**
     * Starts as an empty array. If a later response fails to parse, the previous array stays in
     * place, so on a first call that fails the length check sees 0 and the no-data dialog shows.
     */
    internal var result_json: JSONArray? = JSONArray()
    /**
     * Visible map region saved by clusteritemclickbounds just before it moves the camera onto a
     * clicked point.
     */
    internal var initialbounds: LatLngBounds? = null
    private var bounds: LatLngBounds? = null
    /**
     * Replaced with a fresh builder on every loadMap call, so no bounds carry over from an earlier
     * load.
     */
    private var builder: LatLngBounds.Builder? = null
    var googleMap: GoogleMap? = null
    var mClusterManager: ClusterManager<MyItem>? = null
    internal lateinit var dbHelper: DatabaseHelper
    lateinit var pref : SharedPreferences
    lateinit var editor: SharedPreferences.Editor
    /**
     * Address text of the clicked point. clusteritemclickbounds resets it to empty, the two
     * geocoding tasks fill it, and CustomInfoWindowAdapter reads it when it builds the window.
     */
    var Address: String? = null
    var authcode: String = ""
    /**
     * JSON index (starting at 1) of the last element that parsed fully, so on a clean load it
     * equals the number of points.
     */
    var current_ind = 0

    /**
     * Inflates the layout, stores the shared views in the companion, loads preferences and the
     * auth code, and starts the fetch only when the activity is alive and a network is connected.
     * The fetch is asynchronous, so the view is returned before any point has loaded.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.trackhistory, container, false)
        p_bar = rootView.findViewById(R.id.text_p_bar)

        google_maps_api = resources.getString(R.string.googlemaps_api_key)
        // The "DataStore" preferences supply the language, the form's filter values, the current
        // server and the navigation tags read and written here.
        pref = context!!.getSharedPreferences("DataStore", Context.MODE_PRIVATE)
        editor = pref.edit()
        dbHelper = DatabaseHelper()
        authcode = dbHelper.getAuthcode()
        trackhistory_title = rootView.findViewById(R.id.trackhistory_title)
        trackhistory_title.setText(if(pref.getString("language", "0") == "0")
            R.string.trackhistory
            else
            R.string.trackhistory_esp)
        isDestroyed = false
        // curfile is committed only when it differs, so recreating the fragment does not write the
        // same value again.
        val curFile = pref.getString("curfile", "")
        if(curFile==null || !HomeActivity.equalStrings(curFile,"trackhistory")) {
            editor.putString("curfile", "trackhistory")
            editor.commit()
        }

        zoomminus = rootView.findViewById(R.id.zoomminus)
        zoomplus = rootView.findViewById(R.id.zoomplus)
        val homeActivity = activity!!
        // The progress overlay belongs to the activity's layout and outlives this fragment. Every
        // path that shows it also hides it again and restores the title and back button.
        progressLayout = homeActivity.findViewById(R.id.progressLayout)
        progressBar = homeActivity.findViewById(R.id.progressbar)
        progressText = homeActivity.findViewById(R.id.progressText)
        back_btn = rootView.findViewById(R.id.back)
        start_date = pref.getString("startdate","")
        end_date =  pref.getString("enddate","")
        data_point =  pref.getString("datapoint","")
        driver =  pref.getString("driver","")
        client = dbHelper.getClient()
        // Leaving is blocked while clickedMarker's info window is open; the user gets a toast
        // instead.
        back_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if(isInfoWindowOpen()) {
                    Toast.makeText(context, if(pref.getString("language", "0") == "0")
                        R.string.close_infowindow_before_navigating
                    else
                        R.string.close_infowindow_before_navigating_esp, Toast.LENGTH_LONG).show()
                } else {

                    val fragment = trackhistoryform()
                    val manager = fragmentManager!!
                    val ft = manager.beginTransaction()
                    ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    // CURRENT_TAG is committed before the transaction so the activity sees the
                    // form's tag as soon as the replace happens.
                    editor.putString("CURRENT_TAG", HomeActivity.TAG_TRACKHISTORY_FORM)
                    editor.commit()
                    ft.replace(R.id.frame, fragment, HomeActivity.TAG_TRACKHISTORY_FORM)
                    // commitAllowingStateLoss does not throw when the activity has already saved
                    // its state, at the cost of losing this transaction if the state is restored.
                    ft.commitAllowingStateLoss()
                }
            }
        })

        rb_normal = rootView.findViewById(R.id.rb_normal)
        rb_normal.setText(if(pref.getString("language", "0") == "0") R.string.standard_view else R.string.standard_view_esp)
        rb_satellite = rootView.findViewById(R.id.rb_satellite)
        rb_satellite.setText(if(pref.getString("language", "0") == "0") R.string.satellite_view else R.string.satellite_view_esp)
        rb_hybrid = rootView.findViewById(R.id.rb_hybrid)
        rb_hybrid.setText(if(pref.getString("language", "0") == "0") R.string.hybrid_view else R.string.hybrid_view_esp)
        // Maps the form's labels to request values. For example, "STOPS ONLY" becomes "STOPSONLY",
        // "ENGINE ON/OFF" becomes "IGNITION" and "MOVEMENTS ONLY" becomes "MOVEMENT"; any other
        // label is sent unchanged.
        if(data_point== "STOPS ONLY") data_point = data_point!!.replace(" ", "")
        else
            if(data_point== "ENGINE ON/OFF") data_point = "IGNITION"
            else
                if(data_point=="MOVEMENTS ONLY") data_point = "MOVEMENT"

        // Skips the fetch when the activity is gone or finishing, and shows a toast when no active
        // network is connected.
        if (activity != null &&  !activity!!.isFinishing) {
            val cm = activity!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetworkInfo
            val isConnected = activeNetwork != null &&  activeNetwork.isConnected
            if (isConnected) {
                try {
                    getTrackhistoryPoints()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                Toast.makeText(context, "Unable to load points. Please check your internet connectivity..", Toast.LENGTH_SHORT).show()
            }
        }
        return rootView
    }

    /**
     * Builds the form-encoded request from the stored filters and runs it on getDataPoints. The
     * server address must pass Util.isValidUrl against the R.array.url list; otherwise the app
     * goes back to SplashScreen.
     */
    fun getTrackhistoryPoints() {

        val server_url = pref.getString("currentServer","")
        val urlarrays = resources.getStringArray(R.array.url)
        if(Util.isValidUrl(server_url, urlarrays)) {
            // A language of "0" picks the plain URL resource and any other value picks the _esp
            // one.
            var url = server_url + getString(if(pref.getString("language", "0") == "0") R.string.trackhistory_url else R.string.trackhistory_url_esp)
            var trackhistory_data_point = data_point
            // Only language "1" converts the datapoint and the two dates, so any value other than
            // "0" or "1" gets the Spanish URL with unconverted values.
            if(pref.getString("language", "0") == "1"){
                trackhistory_data_point = Util.getDatapoint(trackhistory_data_point)
            }
            val nameValuePairs = ArrayList<Pair<String?, String?>>()
            nameValuePairs.add(Pair<String?, String?>("operation","trackhistory"))
            // Spaces are removed from the driver value, so "Truck 12" is sent as "Truck12".
            var trackhistory_driver = driver!!
            trackhistory_driver =  trackhistory_driver.replace(" ", "")
            nameValuePairs.add(Pair<String?, String?>("driver", trackhistory_driver))
            var trackhistory_start_date = start_date
            if(pref.getString("language", "0") == "1"){
                trackhistory_start_date = DateUtil.toSpanishDate(trackhistory_start_date)
            }
            nameValuePairs.add(Pair<String?, String?>("startdate", trackhistory_start_date))
            var trackhistory_end_date = end_date
            if(pref.getString("language", "0") == "1"){
                trackhistory_end_date = DateUtil.toSpanishDate(trackhistory_end_date)
            }
            nameValuePairs.add(Pair<String?, String?>("enddate", trackhistory_end_date))
            nameValuePairs.add(Pair<String?, String?>("datapoint", trackhistory_data_point))
            nameValuePairs.add(Pair<String?, String?>("authcode", authcode))
            val post_string = CreatePostString.createPostString(nameValuePairs)
            // The two arguments reach doInBackground as url[0], the endpoint, and url[1], the
            // encoded body.
            getDataPoints().execute(url, post_string)
        } else {
            Toast.makeText(context, if(pref.getString("language", "0") == "0")
                R.string.server_connection_issue
            else
                R.string.server_connection_issue_esp, Toast.LENGTH_SHORT).show()
            // NEW_TASK together with CLEAR_TASK clears the current task, so Back cannot return to
            // this screen after the redirect.
            val intent = Intent(activity, SplashScreen::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }
    }


    /**
     * Parses the track data string into the per-point arrays and then calls loadMap. It runs on
     * the main thread from getDataPoints.onPostExecute. An empty or unparsable string, or an array
     * with at most one element, leads to the no-data dialog instead.
     */
    fun plotPoints(output: String) {
        response = output
        p_bar.visibility = View.VISIBLE
        var filterArray: String?
        var dataExists: Boolean
        var syncIssue = false
        // dataExists is true when there is no data to show
        if (response != null && !response.equals("")) {
            try {
                result_json = JSONArray(response)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (result_json != null) {
                // A length of 1 means only the header came back, so a response needs at least two
                // elements to hold one point.
                if (result_json!!.length() > 1) {
                    lat = arrayOfNulls(result_json!!.length() - 1)
                    lng = arrayOfNulls(result_json!!.length() - 1)
                    date = arrayOfNulls(result_json!!.length() - 1)
                    time = arrayOfNulls(result_json!!.length() - 1)
                    speed = arrayOfNulls(result_json!!.length() - 1)
                    direction = arrayOfNulls(result_json!!.length() - 1)
                    voltage = arrayOfNulls(result_json!!.length() - 1)
                    event = arrayOfNulls(result_json!!.length() - 1)
                    fuel = arrayOfNulls(result_json!!.length() - 1)
                    mileage = arrayOfNulls(result_json!!.length() - 1)
                    eventName = arrayOfNulls(result_json!!.length() - 1)
                    filterArray = ""
                    // Element 0 is the header, so element i is stored at slot i - 1, because every
                    // array is sized length() - 1. For example, an array of 5 elements gives arrays
                    // of 4, and elements 1 to 4 fill slots 0 to 3. Any exception while reading one
                    // element only marks syncIssue; the loop moves on to the next element.
                    for (i in 1..result_json!!.length() - 1) {
                        try {
                            filterArray = result_json!!.getString(i)
                            // Slashes are turned into spaces before the element is parsed. The
                            // date read below gets them back by turning internal spaces back into
                            // slashes.
                            filterArray = filterArray.replace('/', ' ')
                        } catch (e: Exception) {
                            syncIssue = true
                            e.printStackTrace()
                        }

                        if (filterArray != null) {
                            try {
                                val jObject = JSONObject(filterArray)
                                // An empty object leaves every slot for this point null, and the
                                // map tasks skip null coordinates.
                                if (jObject.length() > 0) {
                                    var trackhistory_date = jObject.getString("date")
                                    // trim drops spaces and control characters at both ends; then
                                    // each remaining space becomes a slash, so "x y z" becomes
                                    // "x/y/z".
                                    trackhistory_date = trackhistory_date.trim { it <= ' ' }.replace(' ', '/')
                                    val trackhistory_lat = jObject.getString("lat")
                                    val trackhistory_lng = jObject.getString("lng")
                                    val trackhistory_time = jObject.getString("time")
                                    val trackhistory_speed = jObject.getString("speed")
                                    val trackhistory_direction = jObject.getString("directionString")
                                    val trackhistory_voltage = jObject.getString("battery")
                                    val trackhistory_event = jObject.getString("event")
                                    val trackhistory_fuel = jObject.getString("fuel")
                                    val trackhistory_mileage = jObject.getString("mileage")
                                    val trackhistory_eventName = jObject.getString("eventName")
                                    // Coordinates pass through ConvertUtil.getDouble with "0.0" as
                                    // its second argument; any point whose value comes out as 0.0
                                    // is later left off the map.
                                    lat!![i - 1] = ConvertUtil.getDouble(trackhistory_lat, "0.0")
                                    lng!![i - 1] = ConvertUtil.getDouble(trackhistory_lng, "0.0")
                                    this.date[i - 1] = trackhistory_date
                                    this.time[i - 1] = trackhistory_time
                                    this.speed[i - 1] = trackhistory_speed
                                    this.direction[i - 1] = trackhistory_direction
                                    this.voltage[i - 1] = trackhistory_voltage
                                    this.event[i - 1] = trackhistory_event
                                    this.fuel[i - 1] = trackhistory_fuel
                                    this.mileage[i - 1] = trackhistory_mileage
                                    eventName[i - 1] = trackhistory_eventName
                                    current_ind = i
                                }
                            } catch (e: Exception) {
                                syncIssue = true
                                e.printStackTrace()
                            }

                        } else {
                            Toast.makeText(context, "Server data issue", Toast.LENGTH_SHORT).show()
                            syncIssue = true
                        }
                    }
                    // dataExists is cleared even when some elements failed, so partial data still
                    // reaches loadMap and the sync-issue dialog follows.
                    dataExists = false
                    loadMap()
                } else {
                    dataExists = true
                }
            } else {
                Log.w(TAG, "result_json is null")
                dataExists = true
            }
        } else {
            dataExists = true
        }

        // The no-data dialog takes precedence; the sync-issue dialog shows only when points exist
        // and at least one element failed.
        if (dataExists) {
            if (activity != null &&  !activity!!.isFinishing) {
                val no_data_dialog = AlertDialog.Builder(activity).create()
                no_data_dialog.setMessage(
                    if(pref.getString("language", "0") == "0")
                    getString(R.string.no_data_available)
                else
                    getString(R.string.no_data_available_esp))
                no_data_dialog.setButton(
                    DialogInterface.BUTTON_POSITIVE
                    , if(pref.getString("language", "0") == "0")
                    activity!!.resources.getString(R.string.ok)
                else
                    activity!!.resources.getString(R.string.ok_esp),
                    DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                    })
                no_data_dialog.show()
            }
        }  else if(syncIssue && activity != null && !activity!!.isFinishing) {
            val syncIssueDialog = AlertDialog.Builder(activity)
            syncIssueDialog.create()
            syncIssueDialog.setTitle(
                if(pref.getString("language", "0") == "0")
                    R.string.data_sync_issue
                else
                    R.string.data_sync_issue_esp)
            syncIssueDialog.setMessage(
                if(pref.getString("language", "0") == "0")
                    R.string.re_login_and_try_again
                else
                    R.string.re_login_and_try_again_esp)
            syncIssueDialog.setNeutralButton(if(pref.getString("language", "0") == "0")
                activity!!.resources.getString(R.string.ok) else
                activity!!.resources.getString(R.string.ok_esp),
                DialogInterface.OnClickListener { dialog, which ->  })
            syncIssueDialog.show()
        }
        // p_bar is hidden as soon as parsing ends, because loadMap only starts the asynchronous
        // map setup.
        p_bar.visibility = View.GONE
    }

    /**
     * With SPAN_INCLUSIVE_INCLUSIVE, text inserted at either edge of the range also turns bold.
     * For example, getSpannedText("Speed: 40", 0, 6) bolds "Speed:".
     */
    fun getSpannedText(str: String, startInd: Int, endInd: Int): SpannableStringBuilder {
        val string = SpannableStringBuilder(str)
        string.setSpan(StyleSpan(Typeface.BOLD), startInd, endInd, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        return string
    }

    /**
     * Resumes the MapView, initializes the maps library and requests the map through
     * MapReadyListener. getMapAsync returns before the map is ready, so p_bar shows only for the
     * synchronous part, and every step catches its own exception so one failing step does not stop
     * the next.
     */
    fun loadMap() {

        try {
            p_bar.visibility = View.VISIBLE
            if (mapView != null) {
                try {
                    mapView!!.onResume()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    MapsInitializer.initialize(activity!!.applicationContext)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                builder = LatLngBounds.Builder()
                try {
                    mapView!!.getMapAsync(MapReadyListener(this))
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else {
                Log.w(TAG, "MapView is null")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }


        p_bar.visibility = View.GONE
    }

    /**
     * mapView comes from the companion's rootView, which onCreateView has just set, so this must
     * run after onCreateView.
     */
    override fun onViewCreated(view: View,  savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mapView = rootView.findViewById(R.id.mapView)
        try {
            if (mapView != null) {
                mapView!!.onCreate(savedInstanceState)
            }
            mapView!!.onResume()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        isDestroyed = false
        try {
            if (mapView != null) {
                mapView!!.onCreate(savedInstanceState)
            } else {
                Log.w(TAG, "MapView is null")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Each press animates one zoom level in or out around the current camera target, and does
        // nothing until googleMap has been set.
        zoomplus.setOnClickListener { if (googleMap != null) googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(googleMap!!.cameraPosition.target, (googleMap!!.cameraPosition.zoom + 1))) }
        zoomminus.setOnClickListener { if (googleMap != null) googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(googleMap!!.cameraPosition.target, (googleMap!!.cameraPosition.zoom - 1))) }


    }

    /**
     * A MapView needs its host's lifecycle callbacks forwarded; this one and the overrides below
     * pass each event on when mapView exists.
     */
    override fun onResume() {
        super.onResume()
        try {
            if (mapView != null) {
                mapView!!.onResume()
            } else {
                Log.w(TAG, "MapView is null")
            }
        } catch(e: Exception) {
            e.printStackTrace()
        }
        // isDestroyed is set back to false in every callback except onDestroy, so the async tasks
        // show the overlay again once the fragment is active.
        isDestroyed = false
    }

    override fun onPause() {
        super.onPause()
        // Hides the activity-level overlay that a running task may have left visible, so it does
        // not stay over the next screen.
        if(progressLayout.visibility == View.VISIBLE){
            progressText.text = ""
            progressLayout.visibility = View.GONE
            trackhistory_title.visibility = View.VISIBLE
            back_btn.visibility = View.VISIBLE
        }
        try {
            if (mapView != null) {
                mapView!!.onPause()
            } else {
                Log.w(TAG, "MapView is null")
            }
        } catch(e: Exception) {
            e.printStackTrace()
        }
        isDestroyed = false
    }

    override fun onDestroy() {
        super.onDestroy()
        if(progressLayout.visibility == View.VISIBLE){
            progressText.text = ""
            progressLayout.visibility = View.GONE
            trackhistory_title.visibility = View.VISIBLE
            back_btn.visibility = View.VISIBLE
        }
        try {
            if (mapView != null) {
                mapView!!.onDestroy()
            } else {
                Log.w(TAG, "MapView is null")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The async tasks read this flag in onPreExecute and skip showing the overlay once the
        // fragment is destroyed.
        isDestroyed = true
    }

    override fun onStart() {
        super.onStart()
        isDestroyed = false
        try {
            if (mapView != null) {
                mapView!!.onStart()
            } else {
                Log.w(TAG, "MapView is null")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onStop() {
        super.onStop()
        isDestroyed = false
        try {
            if (mapView != null) {
                mapView!!.onStop()
            } else {
                Log.w(TAG, "MapView is null")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        try {
            if (mapView != null) {
                mapView!!.onLowMemory()
            } else {
                Log.w(TAG, "MapView is null")
            }
        } catch(e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Finds a drawable by name and scales it to width by height pixels for a marker icon. Decoding
     * happens only while the fragment is added, because resources and context need an attached
     * fragment.
     */
    fun resizeMapIcons(iconName: String, width: Int, height: Int): BitmapDescriptor {
        var imageBitmap: Bitmap? = null
        if(isAdded) {
            try {
                imageBitmap = BitmapFactory.decodeResource(resources, resources.getIdentifier(iconName, "drawable", context!!.packageName))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if(imageBitmap!=null) {
            try {
                // createScaledBitmap with filter false scales without smoothing. If scaling
                // throws, the method falls through and wraps the unscaled bitmap.
                return BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(imageBitmap, width, height, false))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return BitmapDescriptorFactory.fromBitmap(imageBitmap)
    }

    /**
     * Draws the drawable onto an ARGB_8888 bitmap of its intrinsic size and wraps that bitmap as a
     * marker icon.
     */
    private fun bitmapDescriptorFromVector(context: Context, @DrawableRes vectorDrawableResourceId: Int): BitmapDescriptor {
        val background = ContextCompat.getDrawable(context, vectorDrawableResourceId)
        val bitmap = Bitmap.createBitmap(background!!.intrinsicWidth, background.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        background.draw(canvas)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    /**
     * Runs the track history request off the main thread. It shows the overlay before the request
     * and hides it afterwards, then sends the data to plotPoints or shows a dialog.
     */
    inner class getDataPoints : AsyncTask<String, Void, String>(), DialogInterface.OnCancelListener {
        override fun onPreExecute() {
            super.onPreExecute()
            if(!isDestroyed!!)
            {
                progressLayout.visibility = View.VISIBLE
                progressText.setText(if(pref.getString("language", "0") == "0") R.string.please_wait else R.string.please_wait_esp)
                trackhistory_title.visibility = View.GONE
                back_btn.visibility =View.GONE
            }
        }

        /**
         * Returns the trimmed reply, or null when the request throws.
         */
        override fun doInBackground(vararg url: String): String? {
            var retString: String? = null
            try {
                response = CustomHttpClient.executeHttpPost(url[0], url[1])
                val result = response!!
                retString = result.trim()
            } catch (e: Exception) {
                e.printStackTrace()

            }
            return retString
        }

        override fun onPostExecute(result: String?) {
            // syncIssue starts true and is cleared only after the whole reply has been handled
            // without an exception. An empty reply skips the block, so it also ends in the
            // sync-issue dialog.
            var syncIssue = true
            if(progressLayout.visibility == View.VISIBLE){
                progressText.text = ""
                progressLayout.visibility = View.GONE
                trackhistory_title.visibility = View.VISIBLE
                back_btn.visibility = View.VISIBLE
            }

            if (result == null || result != "") {
                try {
                    val respJson = JSONObject(result)

                    // Success needs "status" to equal the string "true"; any other value leads to
                    // the no-data dialog.
                    if (respJson.get("status") == "true") {
                        val statJson = respJson.getJSONObject("data")
                        val trackhistory_data = statJson.getString("trackhistorydata")
                        // An empty trackhistorydata string is still passed on, as "", so
                        // plotPoints shows its own no-data dialog.
                        if (trackhistory_data != null && trackhistory_data != "") {
                            plotPoints(trackhistory_data)
                        } else {
                            plotPoints("")
                        }
                    } else if (activity != null && !activity!!.isFinishing) {
                        val no_data_dialog = AlertDialog.Builder(activity).create()
                        no_data_dialog.setMessage(if(pref.getString("language", "0") == "0") getString(R.string.no_data_available) else getString(R.string.no_data_available_esp))
                        no_data_dialog.setButton(DialogInterface.BUTTON_NEUTRAL, if(pref.getString("language", "0") == "0") activity!!.resources.getString(R.string.ok) else activity!!.resources.getString(R.string.ok_esp),
                            DialogInterface.OnClickListener { dialog, which -> })
                        no_data_dialog.show()
                    }
                    syncIssue = false
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            if (syncIssue && activity != null && !activity!!.isFinishing) {
                val syncIssueDialog = AlertDialog.Builder(activity)
                syncIssueDialog.create()
                syncIssueDialog.setTitle(
                    if(pref.getString("language", "0") == "0")
                    R.string.data_sync_issue
                else
                    R.string.data_sync_issue_esp)
                syncIssueDialog.setMessage(
                    if(pref.getString("language", "0") == "0")
                    R.string.re_login_and_try_again
                else
                    R.string.re_login_and_try_again_esp)
                syncIssueDialog.setNeutralButton(if(pref.getString("language", "0") == "0")
                    activity!!.resources.getString(R.string.ok) else
                    activity!!.resources.getString(R.string.ok_esp),
                    DialogInterface.OnClickListener { dialog, which ->  })
                syncIssueDialog.show()
            }

        }

        /**
         * Cancels with interruption when a dialog that has this task as its cancel listener is
         * dismissed.
         */
        override fun onCancel(dialog: DialogInterface) {
            this@getDataPoints.cancel(true)
        }
    }

    /**
     * Computes the bounds of every item in the first cluster passed to execute, then fits the
     * camera to them. The bounds field is written in doInBackground and read in onPostExecute,
     * which AsyncTask runs after the background work has finished.
     */
    inner class BoundsCalculate() : AsyncTask<Cluster<MyItem>, Void, String>(),DialogInterface.OnCancelListener {
        internal lateinit var bounds : LatLngBounds
        override fun onPreExecute() {
            super.onPreExecute()
            if(activity != null && !activity!!.isFinishing) {
                if(!isDestroyed!!)
                {
                    progressLayout.visibility = View.VISIBLE
                    progressText.setText(if(pref.getString("language", "0") == "0") R.string.please_wait else R.string.please_wait_esp)
                    trackhistory_title.visibility = View.GONE
                    back_btn.visibility = View.GONE
                }
            }
        }
        override fun doInBackground(vararg clusters: Cluster<MyItem>): String? {
            val builder = LatLngBounds.builder()

            for (item in clusters[0].items) {
                builder.include(item.position)
            }
            bounds = builder.build()
            return ""
        }

        override fun onPostExecute(result: String) {
            if(progressLayout.visibility == View.VISIBLE){
                progressText.text = ""
                progressLayout.visibility = View.GONE
                trackhistory_title.visibility = View.VISIBLE
                back_btn.visibility = View.VISIBLE
            }
            try {
                // Padding of 60 pixels keeps edge markers off the border. If googleMap is still
                // null, the exception is caught and the camera stays put.
                googleMap!!.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 60))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onCancel(dialog: DialogInterface) {
            cancel(true)
        }
    }

    /**
     * Adds one MyItem per valid point to mClusterManager and fits the camera to all of them. lat
     * and mClusterManager must be set first; otherwise the exception is caught and nothing is
     * added.
     */
    inner class Clustering : AsyncTask<String, Void, String>(), DialogInterface.OnCancelListener {
        internal lateinit var bounds: LatLngBounds
        override fun onPreExecute() {
            super.onPreExecute()
            p_bar.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg strings: String): String? {
            val latLngBuilder = LatLngBounds.builder()
            try {
                // Points whose latitude or longitude is exactly 0.0, or missing because their
                // element failed to parse, are left out of both the clusters and the camera
                // bounds. The index i passed to MyItem is the array slot.
                // Later the renderer and the geocoder use it to look up direction, lat and lng for
                // the same point.
                for (i in lat!!.indices) {
                    if ((lat!![i] ?: 0.0) != 0.0 && (lng!![i] ?: 0.0) != 0.0) {
                        latLngBuilder.include(LatLng(lat!![i]!!, lng!![i]!!))
                        val offsetItem = MyItem(LatLng(lat!![i]!!, lng!![i]!!), i, lat!![i]!!, lng!![i]!!, date[i],
                                time[i], speed[i], voltage[i], event[i], direction[i], fuel[i], mileage[i], eventName[i])
                        mClusterManager!!.addItem(offsetItem)
                    }
                }
                // If no point was included, build() throws; bounds then stays unset and
                // onPostExecute leaves the camera where it is.
                bounds = latLngBuilder.build()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return ""
        }

        /**
         * If bounds was never built, reading the lateinit field throws, and the catch leaves the
         * camera unchanged.
         */
        override fun onPostExecute(result: String) {
            p_bar.visibility = View.GONE
            try {
                googleMap!!.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 60))
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        override fun onCancel(dialog: DialogInterface) {
            cancel(true)
        }
    }

    /**
     * doInBackground returns at once, so the task only shows the overlay and then hides it and
     * restores the title and back button.
     */
    inner class LatLngBuilder : AsyncTask<String, Void, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            if(activity != null && !activity!!.isFinishing) {
                if(!isDestroyed!!)
                {
                    progressLayout.visibility = View.VISIBLE
                    progressText.setText(if (pref.getString("language", "0") == "0") R.string.please_wait else R.string.please_wait_esp)
                    trackhistory_title.visibility = View.GONE
                    back_btn.visibility = View.GONE
                }
            }
        }

        override fun doInBackground(vararg strings: String): String? {
            return ""
        }

        override fun onPostExecute(result: String) {
            if(progressLayout.visibility == View.VISIBLE){
                progressText.text = ""
                progressLayout.visibility = View.GONE
                trackhistory_title.visibility = View.VISIBLE
                back_btn.visibility = View.VISIBLE
            }

        }
    }

    /**
     * Builds one polyline through the valid points in array order, which is the order the server
     * returned them, and draws it on googleMap.
     */
    inner class DrawPolyline : AsyncTask<String, Void, Any>() {

        override fun onPreExecute() {
            super.onPreExecute()
            p_bar.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg url: String): Any {
            val options = PolylineOptions().width(3F).color(context!!.resources.getColor(R.color.colorMatrack))


            try {
                if (lat != null && lng != null) {
                    for (i in lat!!.indices) {
                        // Zero or null coordinates are skipped, so the line joins the neighbouring
                        // valid points directly.
                        if ((lat!![i] ?: 0.0) != 0.0 && (lng!![i] ?: 0.0) != 0.0) {
                            options.add(LatLng(lat!![i]!!, lng!![i]!!))
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return options
        }

        override fun onPostExecute(result: Any) {
            p_bar.visibility = View.GONE
            // googleMap must be ready by now, because this line has no null guard.
            googleMap!!.addPolyline(result as PolylineOptions)
        }
    }


    /**
     * Given one item, it stores the item as clickedMarker, fits the camera to that single point,
     * then starts address lookup when a network is connected.
     */
    inner class clusteritemclickbounds : AsyncTask<MyItem, Void, String>(),DialogInterface.OnCancelListener{
        internal lateinit var bounds : LatLngBounds
        override fun onPreExecute() {
            super.onPreExecute()
            p_bar.visibility = View.VISIBLE
        }
        override fun doInBackground(vararg myItems: MyItem): String? {
            val builder = LatLngBounds.builder()
            builder.include(myItems[0].position)
            // clickedMarker is a companion field, so the info window adapter and isInfoWindowOpen
            // see the new item right away.
            clickedMarker = myItems[0]
            bounds = builder.build()
            return ""
        }

        override fun onPostExecute(result: String) {
            p_bar.visibility = View.GONE
            // The current visible region is saved before the camera moves, so the earlier view can
            // be restored later.
            initialbounds = googleMap!!.projection.visibleRegion.latLngBounds
            try {
                googleMap!!.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if(activity != null && !activity!!.isFinishing) {
                val cm = activity!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetwork = cm.activeNetworkInfo
                val isConnected = activeNetwork != null && activeNetwork.isConnected
                if (isConnected) {
                    // Address is cleared first, so a previous point's address is never shown for
                    // this one, and getLocationAddress can tell whether its lookup succeeded.
                    Address = ""
                    try {
                        // google_maps_api is appended as-is right after the coordinates, so the
                        // resource text must carry its own parameter separator.
                        val google_location_url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + clickedMarker!!.latitude.toString() + "," + clickedMarker!!.longitude.toString()+ google_maps_api
                        getLocationAddress().execute(google_location_url)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                } else
                    Toast.makeText(context, if(pref.getString("language", "0") == "0") R.string.internet_connectivity_check else
                        R.string.internet_connectivity_check_esp, Toast.LENGTH_SHORT).show()
            }


        }

        override fun onCancel(dialog: DialogInterface) {
            cancel(true)
        }
    }

    /**
     * Fetches the geocoding JSON for the clicked point and sets Address from the first result. If
     * that leaves Address empty, it falls back to getLocationAndroidGeocoder; otherwise it reopens
     * the info window.
     */
    private inner class getLocationAddress : AsyncTask<String, Void, String>() {
        override fun doInBackground(vararg url: String): String? {
            var retString: String? = null
            try {
                response = CustomHttpClient.executeHttpPost(url[0])
                retString = response!!
            } catch (e: Exception) {
                e.printStackTrace()

            }
            return retString
        }

        /**
         * Any missing key makes get or getJSONArray throw. The outer catch then leaves Address
         * empty, which triggers the Geocoder fallback.
         */
        override fun onPostExecute(result: String?) {
            if (result != null && result != "") {
                try {
                    val jsonObject = JSONObject(result)
                    val resultsJSON = jsonObject.getJSONArray("results")
                    if (resultsJSON != null && resultsJSON.length() > 0) {
                        val firstComponent = resultsJSON.getJSONObject(0)
                        var formattedAddress = firstComponent.get("formatted_address").toString()
                        if (formattedAddress != null && formattedAddress != "")
                            Address = formattedAddress
                        else {
                            // Joins each component's long_name with ", ", so components "Main St"
                            // and "Springfield" give "Main St, Springfield".
                            val componentsString = firstComponent.get("address_components").toString()
                            val addressComponents = JSONArray(componentsString)
                            var len = addressComponents.length()
                            for (i in 0..len - 1) {
                                try {
                                    val component = addressComponents.getJSONObject(i)
                                    if (component != null) {
                                        try {
                                            val longName = component.get("long_name").toString()
                                            if (longName != null) {
                                                if (i == 0)
                                                    formattedAddress = formattedAddress + longName
                                                else
                                                    formattedAddress = formattedAddress + ", " + longName
                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }

                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }
                            if (formattedAddress != null && formattedAddress != "")
                                Address = formattedAddress
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            if (Address == null || Address=="") {
                getLocationAndroidGeocoder().execute()
            } else {
                try {
                    // Calling showInfoWindow again makes the map rebuild the window contents,
                    // which is how the fetched Address reaches the window.
                    val info_marker = mRenderer!!.getMarker(clickedMarker)
                    if(info_marker!=null)
                        info_marker.showInfoWindow()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Asks the platform Geocoder for one address at the clicked point, using clickedMarker.index
     * to read the lat and lng slots.
     */
    inner class getLocationAndroidGeocoder() : AsyncTask<String, Void, String>() {
        override fun doInBackground(vararg url: String): String {
            var retString = ""
            var addresses: List<Address>? = null
            val geocoder = Geocoder(context)
            try {
                // Only an IOException, such as an unavailable geocoding service, is caught here;
                // the result then stays empty.
                addresses = geocoder.getFromLocation(lat!![clickedMarker!!.index]!!, lng!![clickedMarker!!.index]!!, 1)
            } catch (e: IOException) {
                e.printStackTrace()
            }

            var returnAddress: Address? = null
            if (addresses != null && !addresses.isEmpty()) {
                returnAddress = addresses[0]
            }
            if (returnAddress != null) {
                // Without a first address line, the text is built from locality, admin area and
                // country code, each present one followed by a space except the code; for example,
                // "Austin", "Texas" and "US" give "Austin Texas US".
                if (returnAddress.getAddressLine(0) == null) {
                    retString = retString + (if (returnAddress.locality == null) "" else returnAddress.locality + " ")
                    retString = retString + (if (returnAddress.adminArea == null) "" else returnAddress.adminArea + " ")
                    retString = retString + if (returnAddress.countryCode == null) "" else returnAddress.countryCode
                } else {
                    retString = returnAddress.getAddressLine(0)
                }
            }
            return retString
        }

        override fun onPostExecute(result: String?) {
            // An empty result keeps Address as it was, yet the window is still reopened, so it
            // shows a label with no address text.
            if(result!=null && result != ""){
                Address = result
            }
            try {
                val info_marker = mRenderer!!.getMarker(clickedMarker)
                if(info_marker!=null)
                    info_marker.showInfoWindow()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * Supplies the contents of the info window. The text always comes from clickedMarker and
     * Address, not from the marker passed in.
     */
    inner class CustomInfoWindowAdapter : GoogleMap.InfoWindowAdapter {
        internal var view : View
        init {
            this.view = activity!!.layoutInflater.inflate(R.layout.trackhistory_windowlayout, null)
        }
        /**
         * Inflates a fresh layout on each call, so no text is left over from an earlier point.
         * Each line is filled only when its value is non-null; a label whose value is null stays
         * as the layout sets it.
         */
        override fun getInfoContents(marker: Marker): View {

            view = activity!!.layoutInflater.inflate(R.layout.trackhistory_windowlayout, null)
            val date = view.findViewById<TextView>(R.id.tv_date)
            val speed = view.findViewById<TextView>(R.id.tv_speed)
            val voltage = view.findViewById<TextView>(R.id.tv_voltage)
            val address = view.findViewById<TextView>(R.id.tv_address)
            val event = view.findViewById<TextView>(R.id.tv_event)
            val direction = view.findViewById<TextView>(R.id.tv_direction)
            val mileage = view.findViewById<TextView>(R.id.tv_mileage)
            val fuel = view.findViewById<TextView>(R.id.tv_fuel)
            val close = view.findViewById<ImageView>(R.id.tv_close)

            if(clickedMarker!=null) {
                if (clickedMarker!!.voltage != null) {
                    val data_string = (if(pref.getString("language", "0") == "0") "Voltage: " else "Voltaje: ") + clickedMarker!!.voltage + "%"
                    var ss1 = SpannableStringBuilder(data_string)
                    // The span end matches the label's length without its trailing space:
                    // "Voltage:" and "Voltaje:" are both 8 characters, so "Voltage: 45%" bolds
                    // only the label.
                    ss1.setSpan(StyleSpan(Typeface.BOLD), 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    voltage.text = ss1
                }

                if (Address != null) {
                    val data_string = (if(pref.getString("language", "0") == "0") "Address: " else "Localización: ") + Address
                    var ss1 = SpannableStringBuilder(data_string)
                    // The end is 8 for "Address:" and 13 for "Localización:", the two label widths
                    // in each language.
                    ss1.setSpan(StyleSpan(Typeface.BOLD), 0, if(pref.getString("language", "0") == "0")  8 else 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    address.text = ss1
                }

                if (clickedMarker!!.date != null) {
                    // Runs of whitespace in the date become slashes and the time passes through
                    // DateUtil.covertToCivilianTime, so time must be non-null whenever date is.
                    date.text = clickedMarker!!.date!!.replace("\\s+".toRegex(), "/") + "   " + DateUtil.covertToCivilianTime(clickedMarker!!.time!!)
                }

                if (clickedMarker!!.speed != null) {
                    // Only the unit label follows the language ("m/h" or "km/h"); the speed value
                    // is shown exactly as the server sent it.
                    val data_string = (if(pref.getString("language", "0") == "0") "Speed: " else "Velocidad: ") + clickedMarker!!.speed+ (if(pref.getString("language", "0") == "0") "m/h" else "km/h")
                    var ss1 = SpannableStringBuilder(data_string)
                    ss1.setSpan(StyleSpan(Typeface.BOLD), 0, if(pref.getString("language", "0") == "0")  6 else 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    speed.text = ss1
                }

                if (clickedMarker!!.eventName != null) {
                    val data_string = (if(pref.getString("language", "0") == "0") "Event: " else "Evento: ") + clickedMarker!!.eventName
                    var ss1 = SpannableStringBuilder(data_string)
                    ss1.setSpan(StyleSpan(Typeface.BOLD), 0, if(pref.getString("language", "0") == "0") 6 else 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    event.text = ss1
                }

                // This line is always set; "Direction:" and "Dirección:" are both 10 characters,
                // so a single end index fits both languages.
                val data_string = (if(pref.getString("language", "0") == "0") "Direction: " else "Dirección: ") + clickedMarker!!.direction.toString()
                var ss1 = SpannableStringBuilder(data_string)
                ss1.setSpan(StyleSpan(Typeface.BOLD), 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                direction.text = ss1

                if (clickedMarker!!.mileage != null) {
                    // The same value is labelled miles or km depending on the language, with no
                    // conversion.
                    val data_string = (if(pref.getString("language", "0") == "0") "Mileage: " else "Kilometraje: ") + clickedMarker!!.mileage+ (if(pref.getString("language", "0") == "0") " miles" else " km")
                    var ss1 = SpannableStringBuilder(data_string)
                    ss1.setSpan(StyleSpan(Typeface.BOLD), 0, if(pref.getString("language", "0") == "0") 8 else 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    mileage.text = ss1
                }

                if (clickedMarker!!.fuel != null) {
                    val data_string = (if(pref.getString("language", "0") == "0") "Fuel: " else "Combustible: ") + clickedMarker!!.fuel+ (if(pref.getString("language", "0") == "0") " litres" else " litros")
                    var ss1 = SpannableStringBuilder(data_string)
                    ss1.setSpan(StyleSpan(Typeface.BOLD), 0, if(pref.getString("language", "0") == "0") 5 else 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    fuel.text = ss1
                }

                // The close icon hides the window of the renderer's marker for clickedMarker.
                close.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val info_marker = mRenderer!!.getMarker(clickedMarker)
                        if(info_marker!=null)
                            info_marker.hideInfoWindow()
                    }
                })
            }
            return view
        }

        /**
         * Returning null keeps the map's default window frame, with getInfoContents supplying what
         * goes inside it.
         */
        override fun getInfoWindow(marker: Marker): View? {
            return null
        }
    }

    /**
     * The superclass constructor reads context, googleMap and mClusterManager when the renderer is
     * created, so the map and the cluster manager must already be set.
     */
    inner class ItemRenderer() : DefaultClusterRenderer<MyItem>(context, googleMap, mClusterManager) {
        private val mIconGenerator : IconGenerator
        private val mImageView : ImageView
        private val mDimension : Int
        init {
            mIconGenerator = IconGenerator(context)
            mImageView = ImageView(context)
            // custom_profile_image sets the square size of the image view inside the icon
            // generator.
            mDimension = resources.getDimension(R.dimen.custom_profile_image).toInt()
            mImageView.setLayoutParams(ViewGroup.LayoutParams(mDimension, mDimension))
            mIconGenerator.setContentView(mImageView)
        }

        /**
         * Every single-point marker gets trackicon scaled to 36 by 36 pixels, rotated by its
         * direction value.
         */
        override fun onBeforeClusterItemRendered(item: MyItem?, markerOptions: MarkerOptions?) {
            super.onBeforeClusterItemRendered(item, markerOptions)
            mImageView.setImageResource(R.drawable.trackicon)
            mIconGenerator.makeIcon()
            try {
                val options = markerOptions!!.icon(resizeMapIcons("trackicon", 36,36))
                // direction must hold a number in degrees for this slot. A non-numeric value
                // throws, and the marker keeps the icon with no rotation.
                val rotation  = direction[item!!.index]!!.toFloat()
                options.rotation(rotation)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Only groups of more than 50 items become a cluster marker: 50 nearby points show as 50
         * markers, while 51 show as one cluster.
         */
        override fun shouldRenderAsCluster(cluster: Cluster<MyItem>): Boolean {
            return cluster.size > 50
        }
    }


    /**
     * With rotate gestures off, the map stays north-up, so a marker's rotation reads as a heading
     * measured from north.
     */
    override fun onMapReady(map: GoogleMap) {
        this.googleMap = map
        val uiSettings = googleMap!!.uiSettings
        uiSettings.isRotateGesturesEnabled = false
    }

    /**
     * Companion members are shared by every instance of this fragment and are reachable without
     * one, which is how isInfoWindowOpen and closeInfowindow work from outside.
     */
    companion object {
        lateinit var rootView: View
        lateinit var back_btn : ImageView
        lateinit var zoomplus : ImageView
        lateinit var zoomminus : ImageView
        lateinit var rb_normal: Button
        lateinit var rb_satellite: Button
        lateinit var rb_hybrid: Button
        internal lateinit var p_bar: TextView
        /**
         * True only after onDestroy; each other lifecycle callback sets it back to false.
         */
        var isDestroyed: Boolean? = false
        lateinit var progressBar: ProgressBar
        lateinit var google_maps_api: String
        var TAG = "Track History"
        lateinit var progressLayout : LinearLayout
        lateinit var progressText : TextView
        /**
         * Renderer whose getMarker maps a MyItem to its on-map marker; the info-window helpers
         * need it to be set.
         */
        var mRenderer: DefaultClusterRenderer<MyItem>? = null
        var start_date: String? = ""
        var end_date: String? = ""
        var data_point: String? = ""
        var driver: String? = ""
        var client = ""
        lateinit var trackhistory_title : TextView

        /**
         * The item whose details the info window shows. clusteritemclickbounds sets it, and the
         * geocoding tasks and the adapter read it.
         */
        var clickedMarker: MyItem? = null

        /**
         * Returns true only when clickedMarker and mRenderer are both set and the marker exists
         * with its window shown. Any exception is logged and counts as false.
         */
        fun isInfoWindowOpen(): Boolean {
            try {
                if (clickedMarker != null && mRenderer != null) {
                    var marker = mRenderer!!.getMarker(clickedMarker!!)
                    if (marker != null) {
                        if (marker.isInfoWindowShown())
                            return true
                    }
                }
            } catch(e: Exception) {
                e.printStackTrace()
            }

            return false
        }

        /**
         * Hides clickedMarker's window when it is showing, and does nothing if there is no clicked
         * item, no renderer or no marker.
         */
        fun closeInfowindow() {
            if (clickedMarker != null && mRenderer != null) {
                var marker = mRenderer!!.getMarker(clickedMarker!!)
                if (marker != null) {
                    if (marker.isInfoWindowShown()){
                        try {
                            marker.hideInfoWindow()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }

    }

}
