/*
 * Describes a file by name, size and mimetype, with the name read from JSON key filename.
 */
package com.fenletor.printstation.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApkInformation(
    @Json(name = "filename") val name: String,
    val size: Long,
    val mimetype: String
)
