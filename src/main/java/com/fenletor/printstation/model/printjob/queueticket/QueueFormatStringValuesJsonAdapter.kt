/*
 * Converts QueueFormatStringValues, the element type of the values array in QueueFormatString, to
 * and from a JSON object with the keys text, textSize and textStyle. Moshi supplies one delegate
 * per field type at construction, and fromJson collects keys in any order, skips unknown ones and
 * builds the object only after the closing brace. All three fields are required and non-null, so a
 * JSON null or a missing key raises JsonDataException.
 */
package com.fenletor.printstation.model.printjob.queueticket

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

@Suppress("PrivatePropertyName", "ClassName")
class QueueFormatStringValuesJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<QueueFormatStringValues>() {

    /**
     * The index order here (text 0, textSize 1, textStyle 2) must match the when branches in
     * fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "text",
        "textSize",
        "textStyle",
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(
        String::class.java,
        emptySet(),
        "text",
    )

    /**
     * Requests the primitive int adapter, so textSize must be a JSON number and a null fails in
     * the branch below.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(
        Int::class.javaPrimitiveType!!,
        emptySet(),
        "textSize",
    )

    private val textStyleAdapter: JsonAdapter<TextStyle> = moshi.adapter(
        TextStyle::class.java,
        emptySet(),
        "textStyle",
    )

    /**
     * For example, {"text":"A","textSize":2,"extra":1} skips extra, but then fails because
     * textStyle is missing; a repeated key keeps its last value.
     */
    override fun fromJson(reader: JsonReader): QueueFormatStringValues {

        var text: String? = null
        var textSize: Int? = null
        var textStyle: TextStyle? = null

        reader.beginObject()

        while (reader.hasNext()) {
            when(reader.selectName(options)) {
                0 -> text = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'text' was null at ${reader.path}")
                1 -> textSize = intAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'textSize' was null at ${reader.path}")
                2 -> textStyle = textStyleAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'textStyle' was null at ${reader.path}")
                -1 -> {
                    // Unknown name: skip it together with its value
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()
        // The checks run in argument order, so when several keys are absent only text, the first,
        // is reported.
        return QueueFormatStringValues(
            text = text ?: throw JsonDataException("Required property 'text' missing at ${reader.path}"),
            textSize = textSize ?: throw JsonDataException("Required property 'textSize' missing at ${reader.path}"),
            textStyle = textStyle ?: throw JsonDataException("Required property 'textStyle' missing at ${reader.path}"),
        )
    }

    /**
     * Every field is non-null, so all three keys always appear, in this fixed order.
     */
    override fun toJson(writer: JsonWriter, value: QueueFormatStringValues?) {

        if (value == null) {
            throw NullPointerException(
                "value was null! Wrap in .nullSafe() to write nullable values."
            )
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
     * Returns a fixed label that names the target type; the 40 is a starting capacity for the
     * builder.
     */
    override fun toString(): String {
        return buildString(40) {
            append("GeneratedJsonAdapter(")
            append("QueueFormatStringValues")
            append(')')
        }
    }
}
