/*
 * Converts a QueueTicketNo to and from a JSON object with the keys type, textSize, textStyle,
 * spacing, titles and value, passing each value to an adapter taken from the Moshi instance at
 * construction. Reading matches each name against a prebuilt options table and keeps every field
 * in a nullable local. The object is built only after the closing brace, so keys may come in any
 * order. A JSON null for a known key fails at once, and an absent key fails at the end, both with
 * JsonDataException. Writing emits all six keys in a fixed order.
 */
package com.fenletor.printstation.model.printjob.queueticket

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class QueueTicketNoJsonAdapter(
  moshi: Moshi
) : JsonAdapter<QueueTicketNo>() {
  /**
   * The index of each name here is the branch number that fromJson's when switches on, so
   * reordering names without reordering branches would send values into the wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("type", "textSize", "textStyle",
      "spacing", "titles", "value")

  private val typeAdapter: JsonAdapter<QueueTicketLayout.Type> =
      moshi.adapter(QueueTicketLayout.Type::class.java, emptySet(), "type")

  /**
   * This one Int adapter is shared by textSize and spacing.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "textSize")

  private val textStyleAdapter: JsonAdapter<TextStyle> = moshi.adapter(TextStyle::class.java,
      emptySet(), "textStyle")

  /**
   * Types.arrayOf gives the generic array type, so Moshi supplies an element adapter for
   * QueueTicketNoTitles and reads a JSON array into Array<QueueTicketNoTitles>.
   */
  private val arrayOfQueueTicketNoTitlesAdapter: JsonAdapter<Array<QueueTicketNoTitles>> =
      moshi.adapter(Types.arrayOf(QueueTicketNoTitles::class.java), emptySet(), "titles")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "value")

  override fun fromJson(reader: JsonReader): QueueTicketNo {
    var type: QueueTicketLayout.Type? = null
    var textSize: Int? = null
    var textStyle: TextStyle? = null
    var spacing: Int? = null
    var titles: Array<QueueTicketNoTitles>? = null
    var value_: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName consumes the name only when it matches an entry in options; otherwise it
      // returns -1 and leaves the name unread, so that branch must call skipName before skipValue.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // If a key repeats, each read overwrites the local, so the last occurrence wins.
          type = typeAdapter.fromJson(reader)
          if (type == null) {
            throw JsonDataException("Non-null value 'type' was null at ${reader.path}")
          }
        }
        1 -> {
          textSize = intAdapter.fromJson(reader)
          if (textSize == null) {
            throw JsonDataException("Non-null value 'textSize' was null at ${reader.path}")
          }
        }
        2 -> {
          textStyle = textStyleAdapter.fromJson(reader)
          if (textStyle == null) {
            throw JsonDataException("Non-null value 'textStyle' was null at ${reader.path}")
          }
        }
        3 -> {
          spacing = intAdapter.fromJson(reader)
          if (spacing == null) {
            throw JsonDataException("Non-null value 'spacing' was null at ${reader.path}")
          }
        }
        4 -> {
          titles = arrayOfQueueTicketNoTitlesAdapter.fromJson(reader)
          if (titles == null) {
            throw JsonDataException("Non-null value 'titles' was null at ${reader.path}")
          }
        }
        5 -> {
          // The JSON key "value" is stored in the value_ property.
          value_ = stringAdapter.fromJson(reader)
          if (value_ == null) {
            throw JsonDataException("Non-null value 'value_' was null at ${reader.path}")
          }
        }
      }
    }
    reader.endObject()
    // The elvis checks run in argument order, so only the first missing property is reported; for
    // example {"spacing":1} fails on 'type' even though four others are absent too.
    var result = QueueTicketNo(
        type = type ?:
            throw JsonDataException("Required property 'type' missing at ${reader.path}"),
        textSize = textSize ?:
            throw JsonDataException("Required property 'textSize' missing at ${reader.path}"),
        textStyle = textStyle ?:
            throw JsonDataException("Required property 'textStyle' missing at ${reader.path}"),
        spacing = spacing ?:
            throw JsonDataException("Required property 'spacing' missing at ${reader.path}"),
        titles = titles ?:
            throw JsonDataException("Required property 'titles' missing at ${reader.path}"),
        value_ = value_ ?:
            throw JsonDataException("Required property 'value_' missing at ${reader.path}")
    )
    return result
  }

  override fun toJson(writer: JsonWriter, value: QueueTicketNo?) {
    // A null input is refused rather than written as JSON null; callers that need nulls wrap this
    // adapter with nullSafe().
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("type")
    typeAdapter.toJson(writer, value.type)
    writer.name("textSize")
    intAdapter.toJson(writer, value.textSize)
    writer.name("textStyle")
    textStyleAdapter.toJson(writer, value.textStyle)
    writer.name("spacing")
    intAdapter.toJson(writer, value.spacing)
    writer.name("titles")
    arrayOfQueueTicketNoTitlesAdapter.toJson(writer, value.titles)
    // The key written is "value" rather than the property name value_, which mirrors the options
    // table so the output reads back in.
    writer.name("value")
    stringAdapter.toJson(writer, value.value_)
    writer.endObject()
  }

  /**
   * The 32 only presizes the builder and does not change the resulting text.
   */
  override fun toString(): String = buildString(32) {
    append("GeneratedJsonAdapter(").append("QueueTicketNo").append(')')
  }
}
