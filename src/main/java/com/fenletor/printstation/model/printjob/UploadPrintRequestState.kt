/*
 * Reports a print job's state, when it changed and its retry count.
 */
package com.fenletor.printstation.model.printjob

import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class UploadPrintRequestState(val state: Int, val stateChangedAt: Date, val numOfRetried: Int)
