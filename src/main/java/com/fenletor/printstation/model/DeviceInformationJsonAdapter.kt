/*
 * Converts DeviceInformation to and from a JSON object whose only recognised key is product.
 * Reading skips every other key and requires product to be present and non-null. Writing emits
 * just that one key.
 */
package com.fenletor.printstation.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class DeviceInformationJsonAdapter(moshi: Moshi) : JsonAdapter<DeviceInformation>() {

    private val options: JsonReader.Options = JsonReader.Options.of("product")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "product")

    override fun fromJson(reader: JsonReader): DeviceInformation {
        var product: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns 0 for product and -1 for any other key, so
            // {"product":"x","extra":1} yields product x and the extra value is skipped.
            when (reader.selectName(options)) {
                0 -> {
                    product = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'product' was null at ${reader.path}")
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Reached when no product key appeared at all; an empty object {}, for example, ends up
        // throwing here.
        if (product == null) throw JsonDataException("Required property 'product' missing at ${reader.path}")

        return DeviceInformation(product)
    }

    override fun toJson(writer: JsonWriter, value: DeviceInformation?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("product")
        stringAdapter.toJson(writer, value.product)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(DeviceInformation)"
}
