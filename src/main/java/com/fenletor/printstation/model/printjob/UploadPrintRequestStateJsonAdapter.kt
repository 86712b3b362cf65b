/*
 * Converts UploadPrintRequestState to and from a JSON object with the keys "state",
 * "stateChangedAt" and "numOfRetried". All three are required and non-null. fromJson gathers them
 * into nullable locals in whatever order they arrive, skips unknown keys, and passes them by
 * position to the constructor once the object closes. toJson writes the three keys in the same
 * fixed order.
 */
package com.fenletor.printstation.model.printjob

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.util.Date

public class UploadPrintRequestStateJsonAdapter(moshi: Moshi) :
        JsonAdapter<UploadPrintRequestState>() {
    /**
     * The index order here (state 0, stateChangedAt 1, numOfRetried 2) must match the when
     * branches below.
     */
    private val options = JsonReader.Options.of("state", "stateChangedAt", "numOfRetried")

    /**
     * This one Int adapter serves both state and numOfRetried; the "state" string does not tie it
     * to that field.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "state")
    private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(),
            "stateChangedAt")

    override fun toString(): String = "GeneratedJsonAdapter(UploadPrintRequestState)"

    override fun fromJson(reader: JsonReader): UploadPrintRequestState {
        var state: Int? = null
        var stateChangedAt: Date? = null
        var numOfRetried: Int? = null

        reader.beginObject();
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    state = intAdapter.fromJson(reader)
                            ?: throw JsonDataException("Non-null value 'state' was null at ${reader.path}")
                }
                1 -> {
                    stateChangedAt = dateAdapter.fromJson(reader)
                            ?: throw JsonDataException(
                            "Non-null value 'stateChangedAt' was null at ${reader.path}")
                }
                2 -> {
                    // Reuses intAdapter, so numOfRetried is decoded exactly like state.
                    numOfRetried = intAdapter.fromJson(reader)
                            ?: throw JsonDataException(
                            "Non-null value 'numOfRetried' was null at ${reader.path}")
                }
            }
        }
        reader.endObject()

        // The arguments are positional, so their order must match the constructor parameters:
        // state, stateChangedAt, numOfRetried.
        return UploadPrintRequestState(
                state ?: throw JsonDataException("Required property 'state' missing at ${reader.path}"),
                stateChangedAt ?: throw JsonDataException(
                        "Required property 'stateChangedAt' missing at ${reader.path}"),
                numOfRetried ?: throw JsonDataException(
                "Required property 'numOfRetried' missing at ${reader.path}"))
    }

    override fun toJson(writer: JsonWriter, value: UploadPrintRequestState?) {
        // Null values are rejected; wrap the adapter with nullSafe to allow null.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("state")
        intAdapter.toJson(writer, value.state)
        writer.name("stateChangedAt")
        dateAdapter.toJson(writer, value.stateChangedAt)
        writer.name("numOfRetried")
        intAdapter.toJson(writer, value.numOfRetried)
        writer.endObject()
    }
}
