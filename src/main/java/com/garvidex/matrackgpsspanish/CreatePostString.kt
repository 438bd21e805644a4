/*
 * Joins key-value pairs into one string, putting "::" between key and value and "###" between
 * pairs; for example, [(a,1),(b,2)] gives "a::1###b::2", and an empty list gives "".
 */
package com.garvidex.matrackgpsspanish

import android.util.Pair

object CreatePostString {

    fun createPostString(params: List<Pair<out String?, out String?>>): String {
        var postString = ""
        for (index in 0 until params.size) {
            // A null key or value is written as the text "null".
            postString += params.get(index).first.toString() + "::" + params.get(index).second
            if (index < params.size - 1) {
                postString += "###"
            }
        }
        return postString
    }

}
