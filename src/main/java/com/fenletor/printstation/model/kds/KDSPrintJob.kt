/*
 * One print job decoded by a generated Moshi adapter, with JSON keys _id and state mapped to id
 * and status.
 */
package com.fenletor.printstation.model.kds

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class KDSPrintJob (
    @Json(name = "_id") val id: String,
    val printer: String,
    val content: KDSPrintJobContent,
    val createdAt: Date,
    val logs: Array<KDSPrintJobLog>?,
    @Json(name= "state") val status: Int?,
    val numOfReprint: Int,
)
