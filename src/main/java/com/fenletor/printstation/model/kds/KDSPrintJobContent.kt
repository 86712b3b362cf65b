/*
 * Holds the order content of a print job, decoded by a generated Moshi adapter; _id maps to id,
 * refNo to referenceNo, and pickupAt is the only nullable field, so any other missing field fails
 * decoding.
 */
package com.fenletor.printstation.model.kds

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class KDSPrintJobContent(
    @Json(name = "_id") val id: String,
    @Json(name = "refNo") val referenceNo: String,
    val no: String,
    val shopCode: String,
    val urgent: Boolean,
    val state: String,
    val items: Array<KDSPrintJobItem>,
    val type: Type,
    val isVoid: Boolean,
    val isTableOrder: Boolean,
    val showRefNo: Boolean,
    val createdAt: Date,
    val pickupAt: Date?,
) {
    enum class Type(val value: String) {
        EATIN("dineIn"),
        TAKEOUT("takeAway");
    }
}
