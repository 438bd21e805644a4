/*
 * Reads a JSON array of points from a stream into a list of MyItem objects. The whole stream is
 * taken as one text token and parsed with JSONArray. Each element's lat and lng become a LatLng
 * plus the raw coordinates, and the element's index is passed as the item's second argument.
 */
package com.garvidex.matrackgpsspanish

import com.garvidex.matrackgpsspanish.util.MyItem
import com.google.android.gms.maps.model.LatLng

import java.io.InputStream
import java.util.Scanner

import org.json.JSONArray
import org.json.JSONException

class MyItemReader {

    @Throws(JSONException::class)
    fun read(inputStream: InputStream): List<MyItem> {
        val items = ArrayList<MyItem>()
        // With \A as the delimiter, the single token is the entire input; an empty stream makes
        // next() throw NoSuchElementException.
        val json = Scanner(inputStream).useDelimiter(REGEX_INPUT_BOUNDARY_BEGINNING).next()
        val array = JSONArray(json)
        for (i in 0 until array.length()) {
            var title: String? = null
            var snippet: String? = null
            val `object` = array.getJSONObject(i)
            // getDouble throws JSONException when lat or lng is missing or not numeric, which ends
            // the whole read.
            val lat = `object`.getDouble("lat")
            val lng = `object`.getDouble("lng")
            if (!`object`.isNull("title")) {
                title = `object`.getString("title")
            }
            if (!`object`.isNull("snippet")) {
                snippet = `object`.getString("snippet")
            }
            // MyItem has no title or snippet; each point is added at its index and position.
            items.add(MyItem(LatLng(lat, lng), i, lat, lng, null, null, null, null, null, null, null, null, null))
        }
        return items
    }

    companion object {
        private val REGEX_INPUT_BOUNDARY_BEGINNING = "\\A"
    }
}
