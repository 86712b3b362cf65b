/*
 * Holds one log entry of a print job, read from "_id", an integer "state" and the "logAt" time.
 */
package com.fenletor.printstation.model.kds

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class KDSPrintJobLog(
  @Json(name = "_id")
  val id: String,
  @Json(name = "state")
  val status: Int,
  @Json(name = "logAt")
  val time: Date
)
