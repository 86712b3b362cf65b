/*
 * Holds the element classes that a queue ticket's layouts array can contain, plus the row classes
 * used inside the number, format and table elements. Every element carries a spacing, and every
 * element except the image also carries a text size and a text style. Alignment is nullable
 * wherever it appears, so an element may come without one.
 */
package com.fenletor.printstation.model.printjob.queueticket

import com.fenletor.printstation.model.printjob.style.Alignment
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** The layout elements of a queue ticket; type picks the element in MoshiAdapters. */
@JsonClass(generateAdapter = true)
class QueueTicketImage(override val type: QueueTicketLayout.Type, val width: Int, val height: Int,
        val alignment: Alignment?, val spacing: Int, val value: String) : QueueTicketLayout

/**
 * A ticket number element with its own size, style and title rows; JSON value fills value_.
 */
@JsonClass(generateAdapter = true)
class QueueTicketNo(override val type: QueueTicketLayout.Type, val textSize: Int, val textStyle: TextStyle,
        val spacing: Int, val titles: Array<QueueTicketNoTitles>, @Json(name = "value") val value_: String) : QueueTicketLayout

/**
 * One title row of a ticket number element, with its own size and style.
 */
@JsonClass(generateAdapter = true)
class QueueTicketNoTitles(val text: String, val textSize: Int, val textStyle: TextStyle)

/**
 * A format string with styled values to fill it; alignment may be absent.
 */
@JsonClass(generateAdapter = true)
class QueueFormatString(override val type: QueueTicketLayout.Type, val format: String, val spacing: Int,
        val textSize: Int, val textStyle: TextStyle, val alignment: Alignment?,
        val values: Array<QueueFormatStringValues>) : QueueTicketLayout

/**
 * One value for a QueueFormatString, with its own size and style.
 */
@JsonClass(generateAdapter = true)
class QueueFormatStringValues(val text: String, val textSize: Int, val textStyle: TextStyle)

/**
 * A text element; borderWidth is nullable, so a text may have no border width.
 */
@JsonClass(generateAdapter = true)
class QueuePlainText(override val type: QueueTicketLayout.Type, val borderWidth: Int?, val spacing: Int,
        val textSize: Int, val textStyle: TextStyle, val alignment: Alignment?, val value: String) : QueueTicketLayout

/**
 * A bordered text element; JSON value fills value_.
 */
@JsonClass(generateAdapter = true)
class QueueItemBorderString(override val type: QueueTicketLayout.Type, val spacing: Int, val textSize: Int,
        val textStyle: TextStyle, val alignment: Alignment?, @Json(name = "value") val value_: String) : QueueTicketLayout

/**
 * A table row whose cells each carry a weight, next to the row's totalWeight.
 */
@JsonClass(generateAdapter = true)
class QueueItemTable(override val type: QueueTicketLayout.Type, val spacing: Int, val textSize: Int,
        val textStyle: TextStyle, val totalWeight: Int, val values: Array<QueueItemTableValue>) : QueueTicketLayout

/**
 * One table cell: its text, weight, optional alignment and indent.
 */
@JsonClass(generateAdapter = true)
class QueueItemTableValue(val text: String, val weight: Int, val textAlignment: Alignment?, val indent: Int)
