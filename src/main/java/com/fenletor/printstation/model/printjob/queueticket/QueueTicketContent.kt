/*
 * Describes a queue ticket page for Moshi: its offset and largest size, whether it is rotated,
 * named indents and the ordered layout elements.
 */
package com.fenletor.printstation.model.printjob.queueticket

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * JSON width and height fill maxWidth and maxHeight; indents may be null.
 */
@JsonClass(generateAdapter = true)
class QueueTicketContent(val id: String, val x: Int, val y: Int, @Json(name = "width") val maxWidth: Int,
        @Json(name = "height") val maxHeight: Int, val rotate: Boolean, val indents: Map<String, Int>?,
        val layouts: Array<QueueTicketLayout>)
