/*
 * Describes an app release from JSON: product name, version code and name, download path and
 * nested file details.
 */
package com.fenletor.printstation.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.fenletor.printstation.model.adapter.IntString

@JsonClass(generateAdapter = true)
data class AppInformation(
    @Json(name = "product") val name: String,
    @IntString @Json(name = "code") val versionCode: Int,
    @Json(name = "name") val versionName: String,
    @Json(name = "filePath") val downloadPath: String,
    @Json(name = "file") val apk: ApkInformation
)
