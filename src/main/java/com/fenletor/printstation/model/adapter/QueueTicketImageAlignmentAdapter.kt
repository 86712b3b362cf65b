/*
 * Moshi adapter pair that converts Alignment to and from its value string. Reading accepts only
 * the exact values of Start, Center and End, and any other string throws JsonDataException.
 */
package com.fenletor.printstation.model.adapter

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.ToJson
import com.fenletor.printstation.model.printjob.style.Alignment

class QueueTicketImageAlignmentAdapter {
  @FromJson fun fromJson(alignment: String): Alignment {
    return when (alignment) {
      Alignment.Start.value -> Alignment.Start
      Alignment.Center.value -> Alignment.Center
      Alignment.End.value -> Alignment.End
      else -> throw JsonDataException("unknown alignment: $alignment")
    }
  }
  @ToJson fun toJson(alignment: Alignment): String {
    return alignment.value
  }
}
