/*
 * Moshi adapter pair that converts PrintRequest.Type to and from its value string. Reading matches
 * exactly against Kitchen and Queue, and any other string throws JsonDataException.
 */
package com.fenletor.printstation.model.adapter

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.ToJson
import com.fenletor.printstation.model.printjob.PrintRequest

class PrintRequestTypeAdapter {
  @FromJson fun fromJson(type: String): PrintRequest.Type {
    return when (type) {
      PrintRequest.Type.Kitchen.value -> PrintRequest.Type.Kitchen
      PrintRequest.Type.Queue.value -> PrintRequest.Type.Queue
      else -> throw JsonDataException("Unknown Type: $type")
    }
  }
  @ToJson fun toJson(type: PrintRequest.Type): String {
    return type.value
  }
}
