/*
 * Converts QueueItemTableValue to and from a JSON object with the keys text, weight, textAlignment
 * and indent, using Moshi adapters fetched once from the supplied Moshi at construction. fromJson
 * reads keys in any order into nullable locals, then builds the value once the object is closed.
 * It throws JsonDataException if text, weight or indent is null or absent, while textAlignment may
 * be missing. toJson writes the four keys in a fixed order and refuses a null value.
 */
package com.fenletor.printstation.model.printjob.queueticket

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.fenletor.printstation.model.printjob.style.Alignment

class QueueItemTableValueJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<QueueItemTableValue>() {

    /**
     * selectName returns the position of a matched name in this list, so each numbered branch in
     * fromJson must match its name's position here.
     */
    private val options = JsonReader.Options.of("text", "weight", "textAlignment", "indent")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "text")
    /**
     * One primitive int adapter serves both weight and indent.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "weight")
    private val nullableAlignmentAdapter: JsonAdapter<Alignment?> = moshi.adapter(Alignment::class.java, emptySet(), "textAlignment")

    override fun fromJson(reader: JsonReader): QueueItemTableValue? {
        var text: String? = null
        var weight: Int? = null
        var textAlignment: Alignment? = null
        var indent: Int? = null
        reader.beginObject()
        // A repeated key keeps its last value, because each branch simply overwrites its local.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Keys not in options give -1; both the name and its value are skipped so
                    // extra fields are ignored.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> text = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'text' was null at ${reader.path}")

                1 -> weight = intAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'weight' was null at ${reader.path}")

                2 -> textAlignment = nullableAlignmentAdapter.fromJson(reader)
                3 -> indent = intAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'indent' was null at ${reader.path}")
            }
        }
        reader.endObject()
        // Example: {"text":"A","weight":2,"indent":0} builds a value with textAlignment null,
        // while leaving out indent throws with the reader's current path.
        return QueueItemTableValue(
            text = text ?: throw JsonDataException("Required property 'text' missing at ${reader.path}"),
            weight = weight ?: throw JsonDataException("Required property 'weight' missing at ${reader.path}"),
            textAlignment = textAlignment,
            indent = indent ?: throw JsonDataException("Required property 'indent' missing at ${reader.path}"),
        )
    }

    override fun toJson(writer: JsonWriter, value: QueueItemTableValue?) {
        // Callers that need to write null must wrap this adapter with nullSafe().
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("text")
        stringAdapter.toJson(writer, value.text)

        writer.name("weight")
        intAdapter.toJson(writer, value.weight)

        writer.name("textAlignment")
        nullableAlignmentAdapter.toJson(writer, value.textAlignment)

        writer.name("indent")
        intAdapter.toJson(writer, value.indent)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(QueueItemTableValue)"
}
