/*
 * Converts QueueItemBorderString values to and from JSON objects through Moshi. The delegate
 * adapters are fetched from the Moshi instance once, at construction, and then reused by every
 * read and write. fromJson accepts the keys in any order and matches each one to a branch by its
 * index in a fixed options table. It builds the object only after the closing brace, once every
 * required key has been seen. toJson always writes all six keys, in a fixed order.
 */
package com.fenletor.printstation.model.printjob.queueticket

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.fenletor.printstation.model.printjob.style.Alignment

/** GeneratedJsonAdapter for [QueueItemBorderString] */
class QueueItemBorderStringJsonAdapter(
  moshi: Moshi
) : JsonAdapter<QueueItemBorderString>() {
  /**
   * The order of these names sets the index that selectName returns, and the when branches in
   * fromJson rely on it: "textStyle" is 3 and "value" is 5, so adding a name in the middle shifts
   * every later branch.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("type", "spacing", "textSize",
      "textStyle", "alignment", "value")

  private val typeAdapter: JsonAdapter<QueueTicketLayout.Type> =
      moshi.adapter(QueueTicketLayout.Type::class.java, emptySet(), "type")

  /**
   * One Int adapter serves both spacing and textSize; the "spacing" argument only labels it.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "spacing")

  private val textStyleAdapter: JsonAdapter<TextStyle> = moshi.adapter(TextStyle::class.java,
      emptySet(), "textStyle")

  /**
   * Alignment is the only property that may be null here: its read branch has no null check, and
   * the constructor call passes it through unchecked.
   */
  private val nullableAlignmentAdapter: JsonAdapter<Alignment?> =
      moshi.adapter(Alignment::class.java, emptySet(), "alignment")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "value")

  override fun fromJson(reader: JsonReader): QueueItemBorderString {
    // Every local starts as null, so after the loop a null means the key never appeared; for
    // alignment, absent and explicit null end up the same.
    var type: QueueTicketLayout.Type? = null
    var spacing: Int? = null
    var textSize: Int? = null
    var textStyle: TextStyle? = null
    var alignment: Alignment? = null
    var value_: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // If a key occurs twice, the later value overwrites the earlier one.
      when (reader.selectName(options)) {
        0 -> type = typeAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'type' was null at ${reader.path}")
        1 -> spacing = intAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'spacing' was null at ${reader.path}")
        2 -> textSize = intAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'textSize' was null at ${reader.path}")
        3 -> textStyle = textStyleAdapter.fromJson(reader) ?: throw
            JsonDataException("Non-null value 'textStyle' was null at ${reader.path}")
        4 -> alignment = nullableAlignmentAdapter.fromJson(reader)
        // The JSON key "value" is stored in the property value_.
        5 -> value_ = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'value_' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Required keys are checked only after the whole object has been consumed, in parameter order:
    // for {"type": …, "spacing": 1} the error names textSize first.
    return QueueItemBorderString(
        type = type ?: throw JsonDataException("Required property 'type' missing at ${reader.path}"),
        spacing = spacing ?: throw JsonDataException(
            "Required property 'spacing' missing at ${reader.path}"),
        textSize = textSize ?: throw JsonDataException(
            "Required property 'textSize' missing at ${reader.path}"),
        textStyle = textStyle ?: throw JsonDataException(
            "Required property 'textStyle' missing at ${reader.path}"),
        alignment = alignment,
        value_ = value_ ?: throw JsonDataException(
            "Required property 'value_' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: QueueItemBorderString?) {
    // Null is rejected instead of being written as JSON null, so callers that need null output
    // have to wrap this adapter, as the message says.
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
    writer.name("alignment")
    // The key is written even when alignment is null, and the delegate adapter decides what value
    // follows it.
    nullableAlignmentAdapter.toJson(writer, value.alignment)
    writer.name("value")
    stringAdapter.toJson(writer, value.value_)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(QueueItemBorderString)"
}
