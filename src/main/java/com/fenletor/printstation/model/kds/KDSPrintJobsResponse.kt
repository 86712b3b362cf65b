/*
 * Wraps an array of KDSPrintJob items under the single key printJobs.
 */
package com.fenletor.printstation.model.kds

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KDSPrintJobsResponse (
        val printJobs: Array<KDSPrintJob>
)
