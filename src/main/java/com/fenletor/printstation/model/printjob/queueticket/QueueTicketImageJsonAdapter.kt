/*
 * Converts QueueTicketImage to and from a JSON object with Moshi. fromJson reads names in any
 * order into nullable locals before building the object, and toJson writes all six properties back
 * in a fixed order. Only alignment may be absent or null. A missing or explicitly null type,
 * width, height, spacing or value throws JsonDataException. Unknown names are skipped together
 * with their values.
 */
package com.fenletor.printstation.model.printjob.queueticket

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.fenletor.printstation.model.printjob.style.Alignment

class QueueTicketImageJsonAdapter(moshi: Moshi) : JsonAdapter<QueueTicketImage>() {
  /**
   * Positions 0 to 5 here match the when branches in fromJson and must stay in step with them.
   */
  val options: JsonReader.Options =
    JsonReader.Options.of("type", "width",
      "height",
      "alignment",
      "spacing",
      "value")

  val typeAdapter: JsonAdapter<QueueTicketLayout.Type> =
    moshi.adapter(QueueTicketLayout.Type::class.java, emptySet(), "type")

  /**
   * This adapter is shared by width, height and spacing, despite the "width" label.
   */
  val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!,
    emptySet(), "width")

  /**
   * The adapter is typed as nullable so that an absent or null alignment passes through both
   * directions.
   */
  val nullableAlignmentAdapter: JsonAdapter<Alignment?> =
    moshi.adapter(Alignment::class.java, emptySet(), "alignment")

  val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
    "value")

  override fun toString(): String = "GeneratedJsonAdapter(QueueTicketImage)"

  /**
   * Example: an object with width 64, height 64, spacing 4, a type and a value but no "alignment"
   * yields alignment null. Dropping "spacing" instead throws the "missing" error after the loop. A
   * repeated name keeps its last value.
   */
  override fun fromJson(reader: JsonReader): QueueTicketImage {
    var type: QueueTicketLayout.Type? = null
    var width: Int? = null
    var height: Int? = null
    var alignment: Alignment? = null
    var spacing: Int? = null
    var value: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name: skip it together with its value
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          type = typeAdapter.fromJson(reader)
          if (type == null) throw JsonDataException("Non-null value 'type' was null at ${reader.path}")
        }
        1 -> {
          width = intAdapter.fromJson(reader)
          if (width == null) throw JsonDataException("Non-null value 'width' was null at ${reader.path}")
        }
        2 -> {
          height = intAdapter.fromJson(reader)
          if (height == null) throw JsonDataException("Non-null value 'height' was null at ${reader.path}")
        }
        // This is the only branch without a null check, matching the optional alignment property.
        3 -> alignment = nullableAlignmentAdapter.fromJson(reader)
        4 -> {
          spacing = intAdapter.fromJson(reader)
          if (spacing == null) throw JsonDataException("Non-null value 'spacing' was null at ${reader.path}")
        }
        5 -> {
          value = stringAdapter.fromJson(reader)
          if (value == null) throw JsonDataException("Non-null value 'value_' was null at ${reader.path}")
        }
      }
    }
    reader.endObject()
    return QueueTicketImage(
        type = type ?: throw JsonDataException("Required property 'type' missing at ${reader.path}"),
        width = width ?: throw JsonDataException("Required property 'width' missing at ${reader.path}"),
        height = height ?: throw JsonDataException("Required property 'height' missing at ${reader.path}"),
        alignment = alignment,
        spacing = spacing ?: throw JsonDataException("Required property 'spacing' missing at ${reader.path}"),
        value = value ?: throw JsonDataException("Required property 'value_' missing at ${reader.path}"))
  }

  /**
   * The parameter value is the whole image, so value.value below is its string property. A null
   * image throws; wrap this adapter with nullSafe() to write a JSON null.
   */
  override fun toJson(writer: JsonWriter, value: QueueTicketImage?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("type")
    typeAdapter.toJson(writer, value.type)

    writer.name("width")
    intAdapter.toJson(writer, value.width)

    writer.name("height")
    intAdapter.toJson(writer, value.height)

    writer.name("alignment")
    nullableAlignmentAdapter.toJson(writer, value.alignment)

    writer.name("spacing")
    intAdapter.toJson(writer, value.spacing)

    writer.name("value")
    stringAdapter.toJson(writer, value.value)
    writer.endObject()
  }
}
