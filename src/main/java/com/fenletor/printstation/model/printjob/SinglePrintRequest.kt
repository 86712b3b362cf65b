/*
 * Reads a server response that holds one print job.
 */
package com.fenletor.printstation.model.printjob

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The job sits under the JSON key printJob.
 */
@JsonClass(generateAdapter = true)
data class SinglePrintRequest(@Json(name = "printJob") val request: PrintRequest)
