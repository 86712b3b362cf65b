/*
 * Reads and writes QueueTicketNoTitles, the element type of the titles arrays in QueueTicketNo, as
 * a JSON object with the keys text, textSize and textStyle. Its steps match the QueueTicketNo
 * adapter's: values are collected into nullable locals in any key order, unknown keys are skipped,
 * and the object is built after the closing brace. Explicit nulls and missing keys raise
 * JsonDataException.
 */
package com.fenletor.printstation.model.printjob.queueticket

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class QueueTicketNoTitlesJsonAdapter(
  moshi: Moshi
) : JsonAdapter<QueueTicketNoTitles>() {
  /**
   * Indices 0, 1 and 2 of these names select the branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("text", "textSize", "textStyle")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "text")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "textSize")

  private val textStyleAdapter: JsonAdapter<TextStyle> = moshi.adapter(TextStyle::class.java,
      emptySet(), "textStyle")

  override fun fromJson(reader: JsonReader): QueueTicketNoTitles {
    var text: String? = null
    var textSize: Int? = null
    var textStyle: TextStyle? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A key such as spacing that is valid on QueueTicketNo is not known here and is skipped, so
      // {"text":"A","textSize":2,"textStyle":…,"spacing":1} still reads.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          text = stringAdapter.fromJson(reader)
          if (text == null) {
            throw JsonDataException("Non-null value 'text' was null at ${reader.path}")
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
      }
    }
    reader.endObject()
    // With several keys absent, only the first in the order text, textSize, textStyle is named in
    // the error.
    var result = QueueTicketNoTitles(
        text = text ?:
            throw JsonDataException("Required property 'text' missing at ${reader.path}"),
        textSize = textSize ?:
            throw JsonDataException("Required property 'textSize' missing at ${reader.path}"),
        textStyle = textStyle ?:
            throw JsonDataException("Required property 'textStyle' missing at ${reader.path}")
    )
    return result
  }

  override fun toJson(writer: JsonWriter, value: QueueTicketNoTitles?) {
    // The writer is left untouched when this throws, because the check comes before beginObject.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("text")
    stringAdapter.toJson(writer, value.text)
    writer.name("textSize")
    intAdapter.toJson(writer, value.textSize)
    writer.name("textStyle")
    textStyleAdapter.toJson(writer, value.textStyle)
    writer.endObject()
  }

  /**
   * The capacity of 45 is only a sizing hint for the builder.
   */
  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("QueueTicketNoTitles").append(')') }
}
