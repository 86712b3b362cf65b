/*
 * Carries a queue ticket print job as Moshi reads it from the server: the target printer, the
 * ticket layout, when it was created and how often it was reprinted.
 */
package com.fenletor.printstation.model.printjob

import com.fenletor.printstation.model.printjob.queueticket.QueueTicketContent
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

/**
 * The JSON key _id fills id; maxOfRetry is nullable, so the job may come without it.
 */
@JsonClass(generateAdapter = true)
data class QueueTicketPrintRequest(@Json(name = "_id") override val id: String, override val type: PrintRequest.Type,
        override val maxOfRetry: Int?, val printer: String, val content: QueueTicketContent, val createdAt: Date,
        val numOfReprint: Int) : PrintRequest
