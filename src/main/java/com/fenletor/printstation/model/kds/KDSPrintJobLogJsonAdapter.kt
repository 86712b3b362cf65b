/*
 * Converts KDSPrintJobLog to and from a JSON object whose keys differ from the Kotlin property
 * names: "_id" maps to id, "state" to status and "logAt" to time. Reading stores each value in a
 * nullable local and builds the object only after the closing brace, so keys may come in any order
 * and a repeated key keeps its last value. Writing emits the three keys in that fixed order
 * through delegate adapters obtained from the Moshi instance given to the constructor.
 */
package com.fenletor.printstation.model.kds

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.util.Date

class KDSPrintJobLogJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KDSPrintJobLog>() {
    /**
     * The position of each name is the index that selectName returns, so it must match the when
     * branches 0, 1 and 2; reordering the names would route values into the wrong locals.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("_id", "state", "logAt")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "status")

    private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(), "time")

    override fun fromJson(reader: JsonReader): KDSPrintJobLog {
        var _id: String? = null
        var _state: Int? = null
        var _logAt: Date? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // An explicit JSON null for a known key throws at once, while an unmatched key gives
            // -1 and is not consumed, which is why that branch skips the name before the value.
            when (reader.selectName(options)) {
                0 ->
                    _id = stringAdapter.fromJson(reader)
                            ?: throw JsonDataException("Non-null value 'id' was null at ${reader.path}")
                1 ->
                    _state = intAdapter.fromJson(reader)
                            ?: throw JsonDataException("Non-null value 'status' was null at ${reader.path}")
                2 ->
                    _logAt = dateAdapter.fromJson(reader)
                            ?: throw JsonDataException("Non-null value 'time' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key that never appeared fails here, and the message uses the Kotlin name, so an object
        // without "logAt" reports 'time'.
        return KDSPrintJobLog(_id ?: throw JsonDataException("Required property 'id' missing at ${reader.path}"),
                _state ?: throw JsonDataException("Required property 'status' missing at ${reader.path}"),
                _logAt ?: throw JsonDataException("Required property 'time' missing at ${reader.path}"))
    }

    override fun toJson(writer: JsonWriter, value: KDSPrintJobLog?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("_id")
        stringAdapter.toJson(writer, value.id)
        writer.name("state")
        intAdapter.toJson(writer, value.status)
        writer.name("logAt")
        dateAdapter.toJson(writer, value.time)
        writer.endObject()
    }

    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("KDSPrintJobLog").append(')')
    }
}
