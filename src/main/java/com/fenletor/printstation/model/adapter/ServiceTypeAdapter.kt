/*
 * Moshi adapter that converts a JSON string to a KitchenContent.ServiceType and back, mapping each
 * known value string to its object and rejecting any other string with JsonDataException.
 */
package com.fenletor.printstation.model.adapter

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.ToJson
import com.fenletor.printstation.model.printjob.kitchen.KitchenContent

class ServiceTypeAdapter {

    @FromJson
    fun fromJson(type: String): KitchenContent.ServiceType {
        // Matching is exact, so a string differing only in case or spacing still fails.
        return when(type) {
            KitchenContent.ServiceType.EatIn.value -> KitchenContent.ServiceType.EatIn
            KitchenContent.ServiceType.TakeOut.value -> KitchenContent.ServiceType.TakeOut
            else -> throw JsonDataException("unknown service type@$type")
        }
    }

    @ToJson
    fun toJson(type: KitchenContent.ServiceType): String {
        return type.value
    }
}
