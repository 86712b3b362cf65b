/*
 * Serializes QueuePlainText as a JSON object with seven keys, using adapters for each property
 * type that are resolved from Moshi once and reused on every call. fromJson gathers the fields
 * into nullable locals as keys arrive in any order and ignores unknown keys. After the object
 * closes, it builds the result. It throws JsonDataException when type, spacing, textSize,
 * textStyle or value is null or absent, while borderWidth and alignment may stay null. toJson
 * writes the same keys in the order of the options list and rejects a null value.
 */
package com.fenletor.printstation.model.printjob.queueticket

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.fenletor.printstation.model.printjob.style.Alignment

class QueuePlainTextJsonAdapter(
    moshi: Moshi,
    ) : JsonAdapter<QueuePlainText>() {

    /**
     * The index of each name here is the branch number that selectName produces in fromJson, so
     * inserting or reordering names means renumbering those branches.
     */
    private val options =
        JsonReader.Options.of(
            "type",
            "borderWidth",
            "spacing",
            "textSize",
            "textStyle",
            "alignment",
            "value"
        )
    private val typeAdapter: JsonAdapter<QueueTicketLayout.Type> =
        moshi.adapter(QueueTicketLayout.Type::class.java, emptySet(), "type")
    /**
     * The boxed Int type makes this adapter's result nullable; only borderWidth uses it.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(), "borderWidth")
    /**
     * A non-null primitive int adapter shared by spacing and textSize; each use adds its own null
     * check.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "spacing")
    private val textStyleAdapter: JsonAdapter<TextStyle> = moshi.adapter(TextStyle::class.java, emptySet(), "textStyle")
    private val nullableAlignmentAdapter: JsonAdapter<Alignment?> =
        moshi.adapter(Alignment::class.java, emptySet(), "alignment")
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "value")

    override fun fromJson(reader: JsonReader): QueuePlainText? {
        var type: QueueTicketLayout.Type? = null
        var borderWidth: Int? = null
        var spacing: Int? = null
        var textSize: Int? = null
        var textStyle: TextStyle? = null
        var alignment: Alignment? = null
        var value: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A key seen twice keeps its last value, since the branches just reassign the locals.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unmatched keys give -1 and are skipped with their values.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> type = typeAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'type' was null at ${reader.path}")

                // borderWidth has no null check, so a JSON null and a missing key both leave it
                // null.
                1 -> borderWidth = nullableIntAdapter.fromJson(reader)
                2 -> spacing = intAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'spacing' was null at ${reader.path}")

                3 -> textSize = intAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'textSize' was null at ${reader.path}")

                4 -> textStyle = textStyleAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'textStyle' was null at ${reader.path}")

                5 -> alignment = nullableAlignmentAdapter.fromJson(reader)
                6 -> value = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'value_' was null at ${reader.path}")
            }
        }
        reader.endObject()
        // Required fields are checked only after endObject, so a missing key is reported at the
        // path after the object rather than at any key. Example: an object with type, spacing 1,
        // textSize 2, textStyle and value "Hi" yields borderWidth and alignment null, while
        // omitting textSize throws.
        return QueuePlainText(
            type = type
                ?: throw JsonDataException("Required property 'type' missing at ${reader.path}"),
            borderWidth = borderWidth,
            spacing = spacing
                ?: throw JsonDataException("Required property 'spacing' missing at ${reader.path}"),
            textSize = textSize
                ?: throw JsonDataException("Required property 'textSize' missing at ${reader.path}"),
            textStyle = textStyle
                ?: throw JsonDataException("Required property 'textStyle' missing at ${reader.path}"),
            alignment = alignment,
            value = value
                ?: throw JsonDataException("Required property 'value_' missing at ${reader.path}"),
        )
    }

    override fun toJson(writer: JsonWriter, value: QueuePlainText?) {
        // A null value is refused; nullable writes need nullSafe().
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written on each call, including borderWidth and alignment when they hold
        // null.
        writer.beginObject()
        writer.name("type")
        typeAdapter.toJson(writer, value.type)

        writer.name("borderWidth")
        nullableIntAdapter.toJson(writer, value.borderWidth)

        writer.name("spacing")
        intAdapter.toJson(writer, value.spacing)

        writer.name("textSize")
        intAdapter.toJson(writer, value.textSize)

        writer.name("textStyle")
        textStyleAdapter.toJson(writer, value.textStyle)

        writer.name("alignment")
        nullableAlignmentAdapter.toJson(writer, value.alignment)

        writer.name("value")
        stringAdapter.toJson(writer, value.value)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(QueuePlainText)"
}
