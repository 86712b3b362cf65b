/*
 * Item record whose Moshi adapter maps the JSON keys _id, qty and order onto id, quantity and
 * orderId; every property is required.
 */
package com.fenletor.printstation.model.kds

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class KDSPrintJobItem(

	@Json(name = "_id")
	val id: String,

	val code: String,

	val name: String,

	@Json(name = "qty")
	val quantity: Int,

	val departmentCode: String,

	val printer: String,

	@Json(name = "order")
	val orderId: String,

	val createdAt: Date,

	val state: String,

	val remarks: Array<String>,

	val highlight: Highlight,

	val indent: Int,

	)
