/*
 * Describes one kitchen order for Moshi: the shop, its reference and order numbers, dine-in or
 * take-away, the items, and the times and urgency.
 */
package com.fenletor.printstation.model.printjob.kitchen

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

/**
 * JSON refNo becomes referenceNo and JSON type becomes serviceType; pickupAt is nullable, so an
 * order may have no pickup time.
 */
@JsonClass(generateAdapter = true)
class KitchenContent(val shopCode: String, @Json(name = "refNo") val referenceNo: String, val no: String,
        @Json(name = "type") val serviceType: ServiceType, val items: Array<KitchenItem>, val createdAt: Date,
        val pickupAt: Date?, val urgent: Boolean) {
    /**
     * value holds dineIn and takeAway, which differ from the constant names EatIn and TakeOut.
     */
    enum class ServiceType(val value: String) { EatIn("dineIn"), TakeOut("takeAway") }
}
