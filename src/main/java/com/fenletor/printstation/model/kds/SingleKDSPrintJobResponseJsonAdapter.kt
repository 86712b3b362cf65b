/*
 * Reads and writes SingleKDSPrintJobResponse as an object with one "printJob" key whose value is a
 * nested object. Decoding that nested object is delegated to the KDSPrintJob adapter that the
 * Moshi instance supplies. Other keys are skipped, and a null or absent printJob throws
 * JsonDataException.
 */
package com.fenletor.printstation.model.kds

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SingleKDSPrintJobResponseJsonAdapter(
        moshi: Moshi
) : JsonAdapter<SingleKDSPrintJobResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("printJob")

    private val kDSPrintJobAdapter: JsonAdapter<KDSPrintJob> = moshi.adapter(KDSPrintJob::class.java, emptySet(),
            "printJob")

    override fun fromJson(reader: JsonReader): SingleKDSPrintJobResponse {
        var _printJob: KDSPrintJob? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A repeated "printJob" key overwrites the earlier value, so the last one wins.
                0 -> _printJob = kDSPrintJobAdapter.fromJson(reader)
                        ?: throw JsonDataException("Non-null value 'printJob' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An object such as {} with no printJob key fails here after the whole object has been
        // read.
        return SingleKDSPrintJobResponse(_printJob
                ?: throw JsonDataException("Required property 'printJob' missing at ${reader.path}"))
    }

    /**
     * A null response is rejected instead of being written as JSON null.
     */
    override fun toJson(writer: JsonWriter, value: SingleKDSPrintJobResponse?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("printJob")
        kDSPrintJobAdapter.toJson(writer, value.printJob)
        writer.endObject()
    }

    override fun toString(): String = buildString(52) {
        append("GeneratedJsonAdapter(").append("SingleKDSPrintJobResponse").append(')')
    }
}
