/*
 * Maps between JSON kitchen-item objects and KitchenItem values through Moshi, following the same
 * pattern as the content adapter. A name table selects which local variable each value lands in,
 * delegate adapters do the per-type conversion, and every property is checked for presence once
 * the object closes. All six properties are required and non-null, including remarks and indent.
 * The JSON key qty maps to the quantity property; the other keys match their property names.
 */
package com.fenletor.printstation.model.printjob.kitchen

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.util.Date

class KitchenItemJsonAdapter(moshi: Moshi) : JsonAdapter<KitchenItem>() {
    /**
     * Index order here drives the when branches: qty is 2, remarks 4 and indent 5, while an
     * unlisted key gets -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("code", "name", "qty", "createdAt",
            "remarks", "indent")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "code")

    /**
     * One Int delegate serves both qty and indent, for reading and writing.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "quantity")

    private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(),
            "createdAt")

    /**
     * Remarks are an array of strings: an empty JSON array passes the null check and becomes an
     * empty array, while null fails.
     */
    private val arrayOfStringAdapter: JsonAdapter<Array<String>> = moshi.adapter(
            Types.arrayOf(String::class.java), emptySet(), "remarks")

    /**
     * Builds a KitchenItem from one JSON object. A key present with null fails immediately, naming
     * the property. A key left out fails after the object is closed, with code checked first and
     * indent last, so an item missing both qty and indent reports quantity.
     */
    override fun fromJson(reader: JsonReader): KitchenItem {
        var code: String? = null
        var name: String? = null
        var quantity: Int? = null
        var createdAt: Date? = null
        var remarks: Array<String>? = null
        var indent: Int? = null
        reader.beginObject()
        // Later duplicates overwrite earlier ones: {"qty":1,"qty":3} gives quantity 3.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 ->
                    code = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'code' was null at ${reader.path}")
                1 ->
                    name = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'name' was null at ${reader.path}")
                2 ->
                    quantity = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'quantity' was null at ${reader.path}")
                3 ->
                    createdAt = dateAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'createdAt' was null at ${reader.path}")
                4 ->
                    remarks = arrayOfStringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'remarks' was null at ${reader.path}")
                5 ->
                    indent = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'indent' was null at ${reader.path}")
                -1 -> {
                    // Unknown keys are discarded along with their values, so extra fields from the
                    // sender do not stop parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return KitchenItem(
                code = code ?: throw JsonDataException("Required property 'code' missing at ${reader.path}"),
                name = name ?: throw JsonDataException("Required property 'name' missing at ${reader.path}"),
                quantity = quantity ?: throw JsonDataException("Required property 'quantity' missing at ${reader.path}"),
                createdAt = createdAt ?: throw JsonDataException("Required property 'createdAt' missing at ${reader.path}"),
                remarks = remarks ?: throw JsonDataException("Required property 'remarks' missing at ${reader.path}"),
                indent = indent ?: throw JsonDataException("Required property 'indent' missing at ${reader.path}"))
    }

    /**
     * Emits the six keys in table order, using qty rather than quantity; a null item throws
     * instead of writing JSON null.
     */
    override fun toJson(writer: JsonWriter, value: KitchenItem?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("code")
        stringAdapter.toJson(writer, value.code)
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("qty")
        intAdapter.toJson(writer, value.quantity)
        writer.name("createdAt")
        dateAdapter.toJson(writer, value.createdAt)
        writer.name("remarks")
        arrayOfStringAdapter.toJson(writer, value.remarks)
        writer.name("indent")
        intAdapter.toJson(writer, value.indent)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(KitchenItem)"
}
