/*
 * Converts QueueTicketContent to and from a JSON object with Moshi. fromJson reads names in any
 * order into nullable locals and then builds the object, while toJson writes every property in a
 * fixed order. The JSON names "width" and "height" carry the maxWidth and maxHeight properties in
 * both directions, so output from toJson reads back through fromJson. Only indents may be absent
 * or null; any other missing property or explicit null throws JsonDataException.
 */
package com.fenletor.printstation.model.printjob.queueticket

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class QueueTicketContentJsonAdapter(moshi: Moshi) : JsonAdapter<QueueTicketContent>() {
  /**
   * Each name's position here is its branch number in fromJson, so reordering this list without
   * renumbering the when branches would send values into the wrong properties.
   */
  val options: JsonReader.Options =
    JsonReader.Options.of(
      "id", "x", "y",
      "width",
      "height",
      "rotate",
      "indents",
      "layouts"
    )

  val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

  /**
   * One primitive int adapter serves x, y, maxWidth and maxHeight; the "x" label does not limit it
   * to x.
   */
  val intAdapter: JsonAdapter<Int> = moshi.adapter(
    Int::class.javaPrimitiveType!!,
    emptySet(),
    "x"
  )

  val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(
    Boolean::class.javaPrimitiveType!!,
    emptySet(),
    "rotate"
  )

  /**
   * The map values use the boxed Integer type because a parameterized Map type needs object type
   * arguments.
   */
  val nullableMapOfStringIntAdapter: JsonAdapter<Map<String, Int>?> = moshi.adapter(
    Types.newParameterizedType(Map::class.java, String::class.java, Int::class.javaObjectType),
    emptySet(),
    "indents"
  )

  val arrayOfQueueTicketLayoutAdapter: JsonAdapter<Array<QueueTicketLayout>> =
    moshi.adapter(
      Types.arrayOf(QueueTicketLayout::class.java), emptySet(),
      "layouts"
    )

  override fun toString(): String = "GeneratedJsonAdapter(QueueTicketContent)"

  /**
   * An explicit JSON null fails inside the loop with a "was null" message, while an absent name
   * fails after the loop with a "missing" message. If a name repeats, the last value wins.
   * Example: {"id":"A","x":1,"y":2,"width":300,"height":100,"rotate":false,"layouts":[]} gives
   * maxWidth 300, maxHeight 100 and indents null.
   */
  override fun fromJson(reader: JsonReader): QueueTicketContent {
    var id: String? = null
    var x: Int? = null
    var y: Int? = null
    var maxWidth: Int? = null
    var maxHeight: Int? = null
    var rotate: Boolean? = null
    var indents: Map<String, Int>? = null
    var layouts: Array<QueueTicketLayout>? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the index of the matched name in options, or -1 when the name is not
      // listed.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name: skip it together with its value
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          id = stringAdapter.fromJson(reader)
          if (id == null) throw JsonDataException("Non-null value 'id' was null at ${reader.path}")
        }
        1 -> {
          x = intAdapter.fromJson(reader)
          if (x == null) throw JsonDataException("Non-null value 'x' was null at ${reader.path}")
        }
        2 -> {
          y = intAdapter.fromJson(reader)
          if (y == null) throw JsonDataException("Non-null value 'y' was null at ${reader.path}")
        }
        3 -> {
          maxWidth = intAdapter.fromJson(reader)
          if (maxWidth == null) throw JsonDataException("Non-null value 'maxWidth' was null at ${reader.path}")
        }
        4 -> {
          maxHeight = intAdapter.fromJson(reader)
          if (maxHeight == null) throw JsonDataException("Non-null value 'maxHeight' was null at ${reader.path}")
        }
        5 -> {
          rotate = booleanAdapter.fromJson(reader)
          if (rotate == null) throw JsonDataException("Non-null value 'rotate' was null at ${reader.path}")
        }
        // There is no null check here because indents is the only property allowed to stay null.
        6 -> indents = nullableMapOfStringIntAdapter.fromJson(reader)
        7 -> {
          layouts = arrayOfQueueTicketLayoutAdapter.fromJson(reader)
          if (layouts == null) throw JsonDataException("Non-null value 'layouts' was null at ${reader.path}")
        }
      }
    }
    // Consumes the closing brace, so the required checks below run only after the whole object has
    // been read.
    reader.endObject()

    return QueueTicketContent(
      id = id ?: throw JsonDataException("Required property 'id' missing at ${reader.path}"),
      x = x ?: throw JsonDataException("Required property 'x' missing at ${reader.path}"),
      y = y ?: throw JsonDataException("Required property 'y' missing at ${reader.path}"),
      maxWidth = maxWidth ?: throw JsonDataException("Required property 'maxWidth' missing at ${reader.path}"),
      maxHeight = maxHeight ?: throw JsonDataException("Required property 'maxHeight' missing at ${reader.path}"),
      rotate = rotate ?: throw JsonDataException("Required property 'rotate' missing at ${reader.path}"),
      indents = indents,
      layouts = layouts ?: throw JsonDataException("Required property 'layouts' missing at ${reader.path}")
    )
  }

  /**
   * A null value is rejected here; callers that need a JSON null must wrap this adapter with
   * nullSafe().
   */
  override fun toJson(writer: JsonWriter, value: QueueTicketContent?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)

    writer.name("x")
    intAdapter.toJson(writer, value.x)

    writer.name("y")
    intAdapter.toJson(writer, value.y)

    // maxWidth is written under "width" so that fromJson maps it back through index 3.
    writer.name("width")
    intAdapter.toJson(writer, value.maxWidth)

    writer.name("height")
    intAdapter.toJson(writer, value.maxHeight)

    writer.name("rotate")
    booleanAdapter.toJson(writer, value.rotate)

    writer.name("indents")
    nullableMapOfStringIntAdapter.toJson(writer, value.indents)

    writer.name("layouts")
    arrayOfQueueTicketLayoutAdapter.toJson(writer, value.layouts)
    writer.endObject()
  }
}
