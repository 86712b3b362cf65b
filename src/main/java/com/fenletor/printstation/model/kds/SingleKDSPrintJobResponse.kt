/*
 * Wraps one KDSPrintJob under the single JSON key printJob.
 */
package com.fenletor.printstation.model.kds

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SingleKDSPrintJobResponse (
        val printJob: KDSPrintJob
)
