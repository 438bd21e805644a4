/*
 * Parses a string to a Double, using a default string when the input is null and 0.0 when parsing
 * fails.
 */
package com.garvidex.matrackgpsspanish.util

object ConvertUtil {

    fun getDouble(str: String?, defaultValue: String): Double? {
        var getDouble: Double?
        try {
            getDouble = if (str != null) str.toDouble() else defaultValue.toDouble()
        } catch (e: Exception) {
            e.printStackTrace()
            // Any non-numeric input ends here, so "abc" yields 0.0 rather than the parsed default.
            getDouble = 0.0
        }

        return getDouble
    }
}
