/*
 * Moshi adapter pair that converts TextStyle to and from its value string. Reading matches exactly
 * against Bold and Normal, and any other string throws JsonDataException.
 */
package com.fenletor.printstation.model.adapter

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.ToJson
import com.fenletor.printstation.model.printjob.queueticket.TextStyle

class QueueLayoutTextStyleAdapter {
  @FromJson fun fromJson(textStyle: String): TextStyle {
    return when (textStyle) {
      TextStyle.Bold.value -> TextStyle.Bold
      TextStyle.Normal.value -> TextStyle.Normal
      else -> throw JsonDataException("Unknown Type: $textStyle")
    }
  }
  @ToJson fun toJson(textStyle: TextStyle): String {
    return textStyle.value
  }
}
