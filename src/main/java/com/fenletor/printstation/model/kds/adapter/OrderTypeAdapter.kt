/*
 * Moshi adapter that writes an order Type as its string value and reads such a string back,
 * mapping only the EATIN and TAKEOUT values.
 */
package com.fenletor.printstation.model.kds.adapter

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.ToJson
import com.fenletor.printstation.model.kds.KDSPrintJobContent.Type

@Suppress("UNUSED")
class OrderTypeAdapter {
    @ToJson
    fun toJson(type: Type): String {
        return type.value
    }

    @FromJson
    fun fromJson(type: String): Type {
        return when (type) {
            Type.EATIN.value -> {
                Type.EATIN
            }

            Type.TAKEOUT.value -> {
                Type.TAKEOUT
            }

            else -> {
                // Any other string, including one differing only in case, fails the parse rather
                // than falling back to a default Type.
                throw JsonDataException("Unknown Type: $type")
            }
        }
    }
}
