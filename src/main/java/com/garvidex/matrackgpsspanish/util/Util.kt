/*
 * Provides small validation helpers and maps Spanish data-point filter labels to English codes.
 */
package com.garvidex.matrackgpsspanish.util

import android.util.Patterns

object Util {

    fun isValidUrl(url: String, urls: Array<String>): Boolean {
        var isValidUrl = false
        for (value in urls) {
            if (value == url) {
                isValidUrl = true
            }
        }

        return isValidUrl
    }

    fun isValidEmail(email: String): Boolean {
        // Uses Android's built-in email pattern, and the whole string must match, so surrounding
        // spaces fail.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    fun getDatapoint(spanishDatapoint: String?): String {
        // Null or unrecognised labels keep "ALL", so lower-case "paradas unicamente" returns ALL.
        var datapoint = "ALL"
        if (spanishDatapoint != null)
            when (spanishDatapoint) {
                "TODO" -> datapoint = "ALL"
                "MOVIMIENTOS UNICAMENTE" -> datapoint = "MOVEMENT"
                "PARADAS UNICAMENTE" -> datapoint = "STOPSONLY"
                "MOTOR ENCENDIDO/APAGADO" -> datapoint = "IGNITION"
            }

        return datapoint
    }

}
