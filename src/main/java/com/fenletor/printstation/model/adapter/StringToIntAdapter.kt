/*
 * Moshi adapter that reads integers sent as JSON strings and writes them back as strings.
 */
package com.fenletor.printstation.model.adapter

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class StringToIntAdapter {

    @FromJson
    fun fromJson(value: String): Int {
        // Text such as "7x" makes toInt() throw NumberFormatException.
        return value.toInt()
    }

    @ToJson
    fun toJson(value: Int): String {
        return value.toString()
    }
}
