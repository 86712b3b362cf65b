/*
 * Wraps nullable app version details, which are read from the JSON key appVersion.
 */
package com.fenletor.printstation.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Information(
    @Json(name = "appVersion") val app: AppInformation?
)
