package com.garvidex.matrackgpsspanish.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

object DateUtil {

    fun covertToCivilianTime(time: String): String {
        val parseFormat = SimpleDateFormat("H:mm")
        val displayFormat = SimpleDateFormat("hh:mm a")
        val date: Date?
        try {
            // Parses 24-hour input such as "17:05", which is shown as "05:05 PM" ("12:30" as
            // "12:30 PM"); unparseable input is returned unchanged.
            date = parseFormat.parse(time)
            return displayFormat.format(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return time
    }

    fun toSpanishDate(dt: String?): String {
        // Swaps the first two slash-separated fields, "03/14/2024" becoming "14/03/2024"; fewer
        // than three fields throws.
        val tokens = dt!!.split("/")
        return tokens[1] + "/" + tokens[0] + "/" + tokens[2]
    }
}
