/*
 * Holds one line of a kitchen order: its code, name and quantity, its remarks and an indent.
 */
package com.fenletor.printstation.model.printjob.kitchen

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

/**
 * JSON qty fills quantity.
 */
@JsonClass(generateAdapter = true)
class KitchenItem(val code: String, val name: String, @Json(name = "qty") val quantity: Int, val createdAt: Date,
        val remarks: Array<String>, val indent: Int)
