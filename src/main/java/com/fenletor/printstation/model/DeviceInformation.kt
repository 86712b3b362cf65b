/*
 * Holds a single product string, mapped to the JSON key product.
 */
package com.fenletor.printstation.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceInformation(
    val product: String
)
