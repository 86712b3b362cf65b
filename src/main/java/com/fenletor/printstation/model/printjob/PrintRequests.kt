/*
 * Reads a server response that lists print jobs.
 */
package com.fenletor.printstation.model.printjob

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The jobs sit under the JSON key printJobs.
 */
@JsonClass(generateAdapter = true)
class PrintRequests(@Json(name = "printJobs") val requests: Array<PrintRequest>)
