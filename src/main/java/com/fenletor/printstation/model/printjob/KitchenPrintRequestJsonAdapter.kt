/*
 * Reads a KitchenPrintRequest from a JSON object and writes one back, handing each field to an
 * adapter that Moshi resolves once in the constructor. fromJson walks the object's keys, turns
 * each key into an index through options, and keeps the values in local variables. After the
 * object closes, it checks that every required field was seen, then builds the request. toJson
 * writes all seven fields in the same key spelling, including "_id" for id, so written output
 * reads back through fromJson. maxOfRetry is the only field that may be absent or null.
 */
package com.fenletor.printstation.model.printjob

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.fenletor.printstation.model.printjob.kitchen.KitchenContent
import java.util.Date

class KitchenPrintRequestJsonAdapter(moshi: Moshi) : JsonAdapter<KitchenPrintRequest>() {
    /**
     * The position of each key here is the index that selectName returns and that the when
     * branches in fromJson match on, so reordering keys means renumbering those branches.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("_id", "type", "maxOfRetry", "printer", "content", "createdAt", "numOfReprint")
    /**
     * One string adapter serves both "_id" and "printer"; the trailing name only labels the lookup
     * for Moshi's messages.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(
            String::class.java,
            emptySet(), "id"
        )
    private val typeAdapter: JsonAdapter<PrintRequest.Type> =
        moshi.adapter(
            PrintRequest.Type::class.java,
            emptySet(), "type"
        )
    /**
     * javaObjectType selects the boxed Integer, so this adapter can hand back null for maxOfRetry.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(
            Int::class.javaObjectType,
            emptySet(), "maxOfRetry"
        )
    private val kitchenContentAdapter: JsonAdapter<KitchenContent> =
        moshi.adapter<KitchenContent>(
            KitchenContent::class.java,
            emptySet(), "content"
        )
    private val dateAdapter: JsonAdapter<Date> =
        moshi.adapter(
            Date::class.java,
            emptySet(), "createdAt"
        )
    /**
     * Int::class.java is the primitive int, unlike the boxed type used for maxOfRetry.
     */
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(
            Int::class.java,
            emptySet(), "numOfReprint"
        )

    override fun toString(): String = "GeneratedJsonAdapter(KitchenPrintRequest)"

    /**
     * Every local starts as null, so after the loop a null means the key never appeared.
     */
    override fun fromJson(reader: JsonReader): KitchenPrintRequest {
        var id: String? = null
        var type: PrintRequest.Type? = null
        var maxOfRetry: Int? = null
        var printer: String? = null
        var content: KitchenContent? = null
        var createdAt: Date? = null
        var numOfReprint: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the key's index in options, or -1 for a key not listed; a
            // repeated key simply overwrites the earlier value.
            when (reader.selectName(options)) {
                0 -> {
                    id = stringAdapter.fromJson(reader)
                    // This catches an explicit JSON null such as "_id": null, while a key that
                    // never appears is reported by the checks after endObject.
                    if (id == null) {
                        throw JsonDataException(
                            "Non-null value 'id' was null at ${reader.path}"
                        )
                    }
                }
                1 -> {
                    type = typeAdapter.fromJson(reader)
                    if (type == null) {
                        throw JsonDataException(
                            "Non-null value 'type' was null at ${reader.path}"
                        )
                    }
                }
                // Neither a null nor an absent key is an error here, so maxOfRetry may reach the
                // constructor as null.
                2 -> maxOfRetry = nullableIntAdapter.fromJson(reader)
                3 -> {
                    printer = stringAdapter.fromJson(reader)
                    if (printer == null) {
                        throw JsonDataException(
                            "Non-null value 'printer' was null at ${reader.path}"
                        )
                    }
                }
                4 -> {
                    content = kitchenContentAdapter.fromJson(reader)
                    if (content == null) {
                        throw JsonDataException(
                            "Non-null value 'content' was null at ${reader.path}"
                        )
                    }
                }
                5 -> {
                    createdAt = dateAdapter.fromJson(reader)
                    if (createdAt == null) {
                        throw JsonDataException(
                            "Non-null value 'createdAt' was null at ${reader.path}"
                        )
                    }
                }
                6 -> {
                    numOfReprint = intAdapter.fromJson(reader)
                    if (numOfReprint == null) {
                        throw JsonDataException(
                            "Non-null value 'numOfReprint' was null at ${reader.path}"
                        )
                    }
                }
                -1 -> {                       // Unknown name, skip it.
                    // On -1 selectName leaves the name unread, so both the name and its value must
                    // be skipped to stay aligned.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // These checks run only after the whole object is read; for example, an object with every
        // key except "printer" fails here with "Required property 'printer' missing".
        if (id == null) {
            throw JsonDataException(
                "Required property 'id' missing at ${reader.path}"
            )
        }
        if (type == null) {
            throw JsonDataException(
                "Required property 'type' missing at ${reader.path}"
            )
        }
        if (printer == null) {
            throw JsonDataException(
                "Required property 'printer' missing at ${reader.path}"
            )
        }
        if (content == null) {
            throw JsonDataException(
                "Required property 'content' missing at ${reader.path}"
            )
        }
        if (createdAt == null) {
            throw JsonDataException(
                "Required property 'createdAt' missing at ${reader.path}"
            )
        }
        if (numOfReprint == null) {
            throw JsonDataException(
                "Required property 'numOfReprint' missing at ${reader.path}"
            )
        }
        // Arguments are passed positionally, so their order must match the KitchenPrintRequest
        // constructor.
        return KitchenPrintRequest(id, type, maxOfRetry, printer, content, createdAt, numOfReprint)
    }

    /**
     * A null value is rejected with NullPointerException; callers writing nullable values wrap
     * this adapter in nullSafe().
     */
    override fun toJson(
        writer: JsonWriter,
        value: KitchenPrintRequest?
    ): Unit = (value
        ?: throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")).run {
        writer.beginObject()
        // The key is "_id", not "id", matching what fromJson expects.
        writer.name("_id")
        stringAdapter.toJson(writer, id)
        writer.name("type")
        typeAdapter.toJson(writer, type)
        writer.name("maxOfRetry")
        nullableIntAdapter.toJson(writer, maxOfRetry)
        writer.name("printer")
        stringAdapter.toJson(writer, printer)
        writer.name("content")
        kitchenContentAdapter.toJson(writer, content)
        writer.name("createdAt")
        dateAdapter.toJson(writer, createdAt)
        writer.name("numOfReprint")
        intAdapter.toJson(writer, numOfReprint)
        writer.endObject()
    }
}
