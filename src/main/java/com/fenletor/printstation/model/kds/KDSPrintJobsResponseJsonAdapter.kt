/*
 * Reads and writes KDSPrintJobsResponse as an object with one "printJobs" key holding a JSON
 * array. Each element is converted by whatever adapter the Moshi instance supplies for
 * KDSPrintJob, so this class only handles the wrapper object. Keys other than printJobs are
 * skipped, and an explicit null or an absent array throws JsonDataException.
 */
package com.fenletor.printstation.model.kds

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class KDSPrintJobsResponseJsonAdapter(
        moshi: Moshi
) : JsonAdapter<KDSPrintJobsResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("printJobs")

    /**
     * Types.arrayOf describes a Java array type, so the decoded value is Array<KDSPrintJob> rather
     * than a List.
     */
    private val arrayOfKDSPrintJobAdapter: JsonAdapter<Array<KDSPrintJob>> =
            moshi.adapter(Types.arrayOf(KDSPrintJob::class.java), emptySet(), "printJobs")

    override fun fromJson(reader: JsonReader): KDSPrintJobsResponse {
        var _printJobs: Array<KDSPrintJob>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // If "printJobs" appears twice, the later array replaces the earlier one.
                0 -> _printJobs = arrayOfKDSPrintJobAdapter.fromJson(reader)
                        ?: throw JsonDataException("Non-null value 'printJobs' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An empty array [] passes this check; only a missing key fails.
        return KDSPrintJobsResponse(_printJobs
                ?: throw JsonDataException("Required property 'printJobs' missing at ${reader.path}"))
    }

    /**
     * Writing a null response throws, so callers must wrap the adapter with nullSafe() for
     * nullable values.
     */
    override fun toJson(writer: JsonWriter, value: KDSPrintJobsResponse?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("printJobs")
        arrayOfKDSPrintJobAdapter.toJson(writer, value.printJobs)
        writer.endObject()
    }

    override fun toString(): String = buildString(49) {
        append("GeneratedJsonAdapter(").append("KDSPrintJobsResponse").append(')')
    }
}
