/*
 * Moshi adapter pair that converts QueueTicketLayout.Type to and from its value string. Reading
 * compares the text exactly with the values of six types and throws JsonDataException for anything
 * else.
 */
package com.fenletor.printstation.model.adapter

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.ToJson
import com.fenletor.printstation.model.printjob.queueticket.QueueTicketLayout

class QueueLayoutTypeAdapter {
  @FromJson fun fromJson(type: String): QueueTicketLayout.Type {
    // toJson writes any Type's value, but only the six types listed here can be read back, so each
    // new type needs its own branch.
    return when (type) {
      QueueTicketLayout.Type.QueueTicketNo.value -> QueueTicketLayout.Type.QueueTicketNo
      QueueTicketLayout.Type.QueueTicketImage.value -> QueueTicketLayout.Type.QueueTicketImage
      QueueTicketLayout.Type.QueuePlainText.value -> QueueTicketLayout.Type.QueuePlainText
      QueueTicketLayout.Type.QueueFormatString.value -> QueueTicketLayout.Type.QueueFormatString
      QueueTicketLayout.Type.QueueItemBorderString.value -> QueueTicketLayout.Type.QueueItemBorderString
      QueueTicketLayout.Type.QueueItemTable.value -> QueueTicketLayout.Type.QueueItemTable
      else -> throw JsonDataException("Unknown Type: $type")
    }
  }
  @ToJson fun toJson(type: QueueTicketLayout.Type): String {
    return type.value
  }
}
