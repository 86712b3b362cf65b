/*
 * Converts SinglePrintRequest to and from a JSON object whose only known key is "printJob". That
 * key holds a nested print request, which the Moshi PrintRequest adapter reads and writes. Reading
 * skips other keys and requires "printJob" to be present and non-null. Writing always produces
 * exactly that one key.
 */
package com.fenletor.printstation.model.printjob

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SinglePrintRequestJsonAdapter(moshi: Moshi) : JsonAdapter<SinglePrintRequest>() {
    private val options = JsonReader.Options.of("printJob")
    private val printRequestAdapter =
        moshi.adapter<PrintRequest>(PrintRequest::class.java, emptySet(), "request")

    override fun toString(): String = "GeneratedJsonAdapter(SinglePrintRequest)"

    override fun fromJson(reader: JsonReader): SinglePrintRequest {
        // Stays null until "printJob" is seen, which is how the check after endObject detects a
        // missing key.
        var request: PrintRequest? = null

        reader.beginObject();
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // Index 0 is "printJob", the single entry in options. If the key repeats, the
                    // last value wins.
                    request = printRequestAdapter.fromJson(reader)
                            ?: throw JsonDataException("Non-null value 'request' was null at ${reader.path}")
                }
            }
        }
        reader.endObject()

        return SinglePrintRequest(
                request ?: throw JsonDataException("Required property 'request' missing at ${reader.path}")
        )
    }

    override fun toJson(writer: JsonWriter, value: SinglePrintRequest?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("printJob")
        printRequestAdapter.toJson(writer, value.request)
        writer.endObject()
    }

}
