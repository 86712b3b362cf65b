/*
 * Converts QueueFormatString objects to and from JSON objects with Moshi, accepting keys in any
 * order and writing them in one fixed order. The constructor asks the given Moshi for one delegate
 * adapter per field type, and both directions route each field through these delegates. fromJson
 * gathers each field into a nullable local and builds the object only after the whole JSON object
 * is consumed, throwing JsonDataException when a required field is missing or explicitly null.
 * alignment is the only optional field: it may be absent or null on input and is always passed to
 * the writer.
 */
package com.fenletor.printstation.model.printjob.queueticket

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.fenletor.printstation.model.printjob.style.Alignment

@Suppress("PrivatePropertyName", "ClassName")
class QueueFormatStringJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<QueueFormatString>() {

    /**
     * selectName returns the index of a key in this list, so the order must match the when
     * branches in fromJson: "textSize" gives 3, and any unlisted key gives -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "type",
        "format",
        "spacing",
        "textSize",
        "textStyle",
        "alignment",
        "values",
    )

    private val typeAdapter: JsonAdapter<QueueTicketLayout.Type> = moshi.adapter(
        QueueTicketLayout.Type::class.java,
        emptySet(),
        "type",
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(
        String::class.java,
        emptySet(),
        "format",
    )

    /**
     * Requests the primitive int adapter, and this single adapter serves both spacing and textSize
     * even though it is requested under the spacing label.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(
        Int::class.javaPrimitiveType!!,
        emptySet(),
        "spacing",
    )

    private val textStyleAdapter: JsonAdapter<TextStyle> = moshi.adapter(
        TextStyle::class.java,
        emptySet(),
        "textStyle",
    )

    /**
     * Declared nullable because alignment is optional; fromJson stores its result without the null
     * check that the other fields get.
     */
    private val nullableAlignmentAdapter: JsonAdapter<Alignment?> = moshi.adapter(
         Alignment::class.java,
         emptySet(),
         "alignment"
    )

    /**
     * Types.arrayOf builds the array type so that Moshi resolves the element adapter for
     * QueueFormatStringValues, and the JSON value is read and written as an array.
     */
    private val arrayOfQueueFormatStringValuesAdapter: JsonAdapter<Array<QueueFormatStringValues>> = moshi.adapter<Array<QueueFormatStringValues>>(
        Types.arrayOf(QueueFormatStringValues::class.java),
        emptySet(),
        "values",
    )

    override fun fromJson(reader: JsonReader): QueueFormatString {

        // A local that is still null after the loop means its key never appeared, which the
        // constructor call below turns into a missing-property error.
        var type: QueueTicketLayout.Type? = null
        var format: String? = null
        var spacing: Int? = null
        var textSize: Int? = null
        var textStyle: TextStyle? = null
        var alignment: Alignment? = null
        var values: Array<QueueFormatStringValues>? = null

        reader.beginObject()

        while (reader.hasNext()) {
            // If a key repeats, the later value overwrites the earlier one, because each branch
            // simply reassigns its local.
            when(reader.selectName(options)) {
                // An explicit JSON null fails at once with the current path, whereas an absent key
                // is only detected after the whole object has been read.
                0 -> type = typeAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'type' was null at ${reader.path}")
                1 -> format = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'format' was null at ${reader.path}")
                2 -> spacing = intAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'spacing' was null at ${reader.path}")
                3 -> textSize = intAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'textSize' was null at ${reader.path}")
                4 -> textStyle = textStyleAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'textStyle' was null at ${reader.path}")
                // Both an explicit null and an absent key leave alignment null, and neither is an
                // error.
                5 -> alignment = nullableAlignmentAdapter.fromJson(reader)
                6 -> values = arrayOfQueueFormatStringValuesAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'values' was null at ${reader.path}")
                -1 -> {
                    // Unknown name: skip it together with its value
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()
        // Required properties are checked in argument order, so the first one missing is reported:
        // an object holding only type and format fails on spacing.
        return QueueFormatString(
            type = type ?: throw JsonDataException("Required property 'type' missing at ${reader.path}"),
            format = format ?: throw JsonDataException("Required property 'format' missing at ${reader.path}"),
            spacing = spacing ?: throw JsonDataException("Required property 'spacing' missing at ${reader.path}"),
            textSize = textSize ?: throw JsonDataException("Required property 'textSize' missing at ${reader.path}"),
            textStyle = textStyle ?: throw JsonDataException("Required property 'textStyle' missing at ${reader.path}"),
            alignment = alignment,
            values = values ?: throw JsonDataException("Required property 'values' missing at ${reader.path}"),
        )
    }

    override fun toJson(writer: JsonWriter, value: QueueFormatString?) {

        // The parameter is nullable only to match the override; this adapter never writes a bare
        // null for the whole object.
        if (value == null) {
            throw NullPointerException(
                "value was null! Wrap in .nullSafe() to write nullable values."
            )
        }

        // Writes all seven keys in this order whatever the input order was; whether a null
        // alignment appears in the output depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("type")
        typeAdapter.toJson(writer, value.type)
        writer.name("format")
        stringAdapter.toJson(writer, value.format)
        writer.name("spacing")
        intAdapter.toJson(writer, value.spacing)
        writer.name("textSize")
        intAdapter.toJson(writer, value.textSize)
        writer.name("textStyle")
        textStyleAdapter.toJson(writer, value.textStyle)
        writer.name("alignment")
        nullableAlignmentAdapter.toJson(writer, value.alignment)
        writer.name("values")
        arrayOfQueueFormatStringValuesAdapter.toJson(writer, value.values)
        writer.endObject()
    }

    /**
     * Returns a fixed label that names the target type; the 40 is only a starting capacity for the
     * builder.
     */
    override fun toString(): String {
        return buildString(40) {
            append("GeneratedJsonAdapter(")
            append("QueueFormatString")
            append(')')
        }
    }
}
