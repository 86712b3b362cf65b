/*
 * Reads and writes a PrintRequests whose JSON form is an object with a single "printJobs" key
 * holding an array. Each array element is converted by whatever adapter Moshi supplies for
 * PrintRequest. The property is named requests while the JSON key is "printJobs", so error
 * messages say 'requests'.
 */
package com.fenletor.printstation.model.printjob

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class PrintRequestsJsonAdapter(moshi: Moshi) : JsonAdapter<PrintRequests>() {
    private val options: JsonReader.Options = JsonReader.Options.of("printJobs")
    /**
     * Types.arrayOf builds the Array<PrintRequest> type that Moshi needs to find an array adapter
     * for the elements.
     */
    private val arrayOfPrintRequestAdapter: JsonAdapter<Array<PrintRequest>> =
        moshi.adapter(
            Types.arrayOf(PrintRequest::class.java),
            emptySet(), "requests"
        )

    override fun toString(): String = "GeneratedJsonAdapter(PrintRequests)"

    override fun fromJson(reader: JsonReader): PrintRequests {
        var requests: Array<PrintRequest>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    requests = arrayOfPrintRequestAdapter.fromJson(reader)
                    if (requests == null) {
                        throw JsonDataException(
                            "Non-null value 'requests' was null at ${reader.path}"
                        )
                    }
                }
                -1 -> {                       // Unknown name, skip it.
                    // Other keys are skipped, so extra top-level data does not fail the read.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing "printJobs" key fails here, while an empty array passes and gives an empty
        // requests array.
        if (requests == null) {
            throw JsonDataException(
                "Required property 'requests' missing at ${reader.path}"
            )
        }
        return PrintRequests(requests)
    }

    override fun toJson(
        writer: JsonWriter,
        value: PrintRequests?
    ): Unit = (value
        ?: throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")).run {
        writer.beginObject()
        writer.name("printJobs")
        // The array goes out under "printJobs", the same key fromJson reads.
        arrayOfPrintRequestAdapter.toJson(writer, requests)
        writer.endObject()
    }
}
