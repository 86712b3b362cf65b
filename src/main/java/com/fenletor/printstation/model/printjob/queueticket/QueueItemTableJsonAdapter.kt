/*
 * Reads and writes QueueItemTable as a JSON object with six keys, every one of them required,
 * including totalWeight and values. The delegate adapters come from Moshi at construction and are
 * shared by every call. values is handled by an array adapter built from Types.arrayOf, which
 * parses each element with whatever adapter Moshi holds for QueueItemTableValue. Parsing collects
 * the keys in any order and checks that all of them are present only after the object closes.
 */
package com.fenletor.printstation.model.printjob.queueticket

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/** GeneratedJsonAdapter for [QueueItemTable] */
class QueueItemTableJsonAdapter(
  moshi: Moshi
) : JsonAdapter<QueueItemTable>() {
  /**
   * Branch indexes follow this order: totalWeight is 4 and values is 5, so reordering these names
   * silently swaps fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("type", "spacing", "textSize",
      "textStyle", "totalWeight", "values")

  private val typeAdapter: JsonAdapter<QueueTicketLayout.Type> =
      moshi.adapter(QueueTicketLayout.Type::class.java, emptySet(), "type")

  /**
   * This single Int adapter reads and writes spacing, textSize and totalWeight.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "spacing")

  private val textStyleAdapter: JsonAdapter<TextStyle> = moshi.adapter(TextStyle::class.java,
      emptySet(), "textStyle")

  /**
   * Types.arrayOf asks Moshi for a Java array type, so the result is an Array<QueueItemTableValue>
   * rather than a List.
   */
  private val arrayOfQueueItemTableValueAdapter: JsonAdapter<Array<QueueItemTableValue>> =
      moshi.adapter(Types.arrayOf(QueueItemTableValue::class.java), emptySet(), "values")

  override fun fromJson(reader: JsonReader): QueueItemTable {
    var type: QueueTicketLayout.Type? = null
    var spacing: Int? = null
    var textSize: Int? = null
    var textStyle: TextStyle? = null
    var totalWeight: Int? = null
    // A local still null after the loop means its key was absent, which the constructor call then
    // reports.
    var values: Array<QueueItemTableValue>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key overwrites the earlier value, so the last one wins.
      when (reader.selectName(options)) {
        0 -> type = typeAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'type' was null at ${reader.path}")
        1 -> spacing = intAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'spacing' was null at ${reader.path}")
        2 -> textSize = intAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'textSize' was null at ${reader.path}")
        3 -> textStyle = textStyleAdapter.fromJson(reader) ?: throw
            JsonDataException("Non-null value 'textStyle' was null at ${reader.path}")
        // totalWeight is read as a plain Int; this adapter applies no range check.
        4 -> totalWeight = intAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'totalWeight' was null at ${reader.path}")
        // An explicit null for values is rejected here, but an empty array [] is accepted and
        // gives a zero-length array.
        5 -> values = arrayOfQueueItemTableValueAdapter.fromJson(reader) ?: throw
            JsonDataException("Non-null value 'values' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue drops the whole value, nested objects and arrays included, so unknown keys
          // of any shape leave the loop positioned on the next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Missing keys are reported in parameter order: an object that lacks both totalWeight and
    // values fails naming totalWeight.
    return QueueItemTable(
        type = type ?: throw JsonDataException("Required property 'type' missing at ${reader.path}"),
        spacing = spacing ?: throw JsonDataException(
            "Required property 'spacing' missing at ${reader.path}"),
        textSize = textSize ?: throw JsonDataException(
            "Required property 'textSize' missing at ${reader.path}"),
        textStyle = textStyle ?: throw JsonDataException(
            "Required property 'textStyle' missing at ${reader.path}"),
        totalWeight = totalWeight ?: throw JsonDataException(
            "Required property 'totalWeight' missing at ${reader.path}"),
        values = values ?: throw JsonDataException(
            "Required property 'values' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: QueueItemTable?) {
    // Null input throws instead of writing JSON null.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("type")
    typeAdapter.toJson(writer, value.type)
    writer.name("spacing")
    intAdapter.toJson(writer, value.spacing)
    writer.name("textSize")
    intAdapter.toJson(writer, value.textSize)
    writer.name("textStyle")
    textStyleAdapter.toJson(writer, value.textStyle)
    writer.name("totalWeight")
    intAdapter.toJson(writer, value.totalWeight)
    writer.name("values")
    // The array adapter writes a JSON array with the elements in array order, each through the
    // element adapter.
    arrayOfQueueItemTableValueAdapter.toJson(writer, value.values)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(QueueItemTable)"
}
