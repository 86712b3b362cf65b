/*
 * Converts QueueTicketPrintRequest objects to and from JSON objects with Moshi. Each field's value
 * is handled by an adapter that is fetched from the Moshi instance once, at construction. Reading
 * collects each known field into a local nullable variable as names arrive in any order. The
 * request is built only after the closing brace, so a missing required field fails with a
 * JsonDataException. Writing emits all seven fields in a fixed order, using "_id" as the JSON name
 * for id. Only maxOfRetry may be absent or null.
 */
package com.fenletor.printstation.model.printjob

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.fenletor.printstation.model.printjob.queueticket.QueueTicketContent
import java.util.Date

class QueueTicketPrintRequestJsonAdapter(moshi: Moshi) : JsonAdapter<QueueTicketPrintRequest>() {
    /**
     * Each name's position here is the index selectName returns, so the when branches in fromJson
     * must keep this order; for example "createdAt" is index 5 and "numOfReprint" is 6.
     */
    private val options = JsonReader.Options.of("_id", "type", "maxOfRetry", "printer", "content", "createdAt",
        "numOfReprint")

    /**
     * Shared by id and printer, since both are plain non-null strings.
     */
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "id")
    private val typeAdapter = moshi.adapter<PrintRequest.Type>(PrintRequest.Type::class.java, emptySet(), "type")
    /**
     * Uses the boxed Integer type so a JSON null decodes to null instead of failing, which is what
     * lets maxOfRetry stay optional.
     */
    private val nullableIntAdapter =
        moshi.adapter<Int?>(Int::class.javaObjectType, emptySet(), "maxOfRetry")
    private val queueTicketContentAdapter =
        moshi.adapter<QueueTicketContent>(QueueTicketContent::class.java, emptySet(), "content")
    private val dateAdapter = moshi.adapter<Date>(Date::class.java, emptySet(), "createdAt")
    /**
     * Backed by the primitive int type, so unlike nullableIntAdapter it is not the way to express
     * an optional value; fromJson rejects a null numOfReprint.
     */
    private val intAdapter = moshi.adapter<Int>(Int::class.java, emptySet(),
        "numOfReprint")

    override fun toString(): String = "GeneratedJsonAdapter(QueueTicketPrintRequest)"

    override fun fromJson(reader: JsonReader): QueueTicketPrintRequest {
        // Every local starts null to mean "not seen yet". After the loop, a null means the key was
        // absent, or for maxOfRetry, possibly explicitly null.
        var id: String? = null
        var type: PrintRequest.Type? = null
        var maxOfRetry: Int? = null
        var printer: String? = null
        var content: QueueTicketContent? = null
        var createdAt: Date? = null
        var numOfReprint: Int? = null
        reader.beginObject();
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are consumed together with their whole value, including nested
                    // objects or arrays, so extra fields never break parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // If a key repeats, the later value overwrites the earlier one.
                    id = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'id' was null at ${reader.path}")
                }
                1 -> {
                    type = typeAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'type' was null at ${reader.path}")
                }
                2 -> {
                    // No null check here: an explicit null and an absent key both leave maxOfRetry
                    // null.
                    maxOfRetry = nullableIntAdapter.fromJson(reader)
                }
                3 -> {
                    printer = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'printer' was null at ${reader.path}")
                }
                4 -> {
                    content = queueTicketContentAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'content' was null at ${reader.path}")
                }
                5 -> {
                    createdAt = dateAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'createdAt' was null at ${reader.path}")
                }
                6 -> {
                    numOfReprint = intAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'numOfReprint' was null at ${reader.path}")
                }
            }
        }
        reader.endObject();
        // Required fields are validated here rather than inside the loop because keys may arrive
        // in any order, so absence is only known once the object is closed.
        return QueueTicketPrintRequest(
            id = id ?: throw JsonDataException("Required property 'id' missing at ${reader.path}"),
            type = type ?: throw JsonDataException("Required property 'type' missing at ${reader.path}"),
            maxOfRetry = maxOfRetry,
            printer = printer ?: throw JsonDataException("Required property 'printer' missing at ${reader.path}"),
            content = content ?: throw JsonDataException("Required property 'content' missing at ${reader.path}"),
            createdAt = createdAt ?: throw JsonDataException("Required property 'createdAt' missing at ${reader.path}"),
            numOfReprint = numOfReprint ?: throw JsonDataException(
                "Required property 'numOfReprint' missing at ${reader.path}")
        )
    }

    override fun toJson(writer: JsonWriter, value: QueueTicketPrintRequest?) {
        // Null values are rejected outright; callers that need nullable output must wrap this
        // adapter with nullSafe.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // with(value) lets the properties be read unqualified. maxOfRetry goes through
        // nullableIntAdapter, which accepts null, while every other field is passed to an adapter
        // for a non-null type.
        with(value) {
            writer.beginObject()
            writer.name("_id")
            stringAdapter.toJson(writer, id)
            writer.name("type")
            typeAdapter.toJson(writer, type)
            writer.name("maxOfRetry")
            nullableIntAdapter.toJson(writer, maxOfRetry)
            writer.name("printer")
            stringAdapter.toJson(writer, printer)
            writer.name("content")
            queueTicketContentAdapter.toJson(writer, content)
            writer.name("createdAt")
            dateAdapter.toJson(writer, createdAt)
            writer.name("numOfReprint")
            intAdapter.toJson(writer, numOfReprint)
            writer.endObject()
        }
    }
}
