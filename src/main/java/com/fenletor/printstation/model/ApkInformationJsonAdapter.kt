/*
 * Converts ApkInformation to and from a JSON object with the keys filename, size and mimetype.
 * Reading puts each known key into a nullable local and skips unknown keys. Only after the closing
 * brace does it check that all three keys were seen, so key order in the input does not matter.
 * Writing emits the keys in one fixed order through the same Moshi adapters used for reading.
 */
package com.fenletor.printstation.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ApkInformationJsonAdapter(moshi: Moshi) : JsonAdapter<ApkInformation>() {

    /**
     * The position of each string here is the branch number that selectName returns in fromJson,
     * so reordering these strings means renumbering those branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("filename", "size", "mimetype")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "name")
    /**
     * Uses the primitive long type so that Moshi's built-in long adapter parses a number such as
     * 2048 into size.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "size")

    override fun fromJson(reader: JsonReader): ApkInformation {
        var name: String? = null
        var size: Long? = null
        var mimetype: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null is rejected inside the loop, while a key that is absent is
                // only caught after the loop.
                0 -> {
                    name = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'name' was null at ${reader.path}")
                }
                1 -> {
                    size = longAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'size' was null at ${reader.path}")
                }
                2 -> {
                    mimetype = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'mimetype' was null at ${reader.path}")
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // A repeated key simply overwrites the earlier value; only keys never seen reach these
        // checks, so {"filename":"a","size":1} fails on mimetype.
        if (name == null) throw JsonDataException("Required property 'name' missing at ${reader.path}")
        if (size == null) throw JsonDataException("Required property 'size' missing at ${reader.path}")
        if (mimetype == null) throw JsonDataException("Required property 'mimetype' missing at ${reader.path}")

        return ApkInformation(name, size, mimetype)
    }

    override fun toJson(writer: JsonWriter, value: ApkInformation?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("filename")
        stringAdapter.toJson(writer, value.name)

        writer.name("size")
        longAdapter.toJson(writer, value.size)

        writer.name("mimetype")
        stringAdapter.toJson(writer, value.mimetype)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(ApkInformation)"
}
