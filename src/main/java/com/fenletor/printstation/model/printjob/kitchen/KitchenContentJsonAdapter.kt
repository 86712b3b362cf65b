/*
 * Converts kitchen print content between JSON objects and KitchenContent values using Moshi.
 * fromJson walks the object's keys and matches each against a fixed name table. It hands each
 * value to a per-type delegate adapter obtained from the Moshi instance at construction, holds
 * results in local nullable variables, and checks them only after the whole object is consumed.
 * toJson writes the same eight keys back in a fixed order through the same delegates, so JSON
 * names such as refNo and type round-trip to referenceNo and serviceType.
 */
package com.fenletor.printstation.model.printjob.kitchen

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.util.Date

class KitchenContentJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KitchenContent>() {
    /**
     * Positions in this table are the indices selectName returns, and the when branches in
     * fromJson depend on them: "refNo" is index 1 and "type" is 3. Reordering or inserting a name
     * here without renumbering the branches would route values into the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("shopCode", "refNo", "no",
            "type", "items", "createdAt", "pickupAt", "urgent")

    /**
     * One delegate serves all three string properties, shopCode, refNo and no, for both reading
     * and writing.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "shopCode")

    private val serviceTypeAdapter: JsonAdapter<KitchenContent.ServiceType> =
            moshi.adapter(KitchenContent.ServiceType::class.java, emptySet(), "serviceType")

    private val arrayOfKitchenItemAdapter: JsonAdapter<Array<KitchenItem>> =
            moshi.adapter(Types.arrayOf(KitchenItem::class.java), emptySet(), "items")

    private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(),
            "createdAt")

    /**
     * Looked up with the same Date class as dateAdapter, but its result is stored without a null
     * check, so an explicit JSON null for pickupAt is accepted.
     */
    private val nullableDateAdapter: JsonAdapter<Date?> = moshi.adapter(Date::class.java,
            emptySet(), "pickupAt")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
            emptySet(), "urgent")

    /**
     * Reads one JSON object into a KitchenContent. A required key that is present but null fails
     * at once with the current path. Absent required keys fail only after endObject, and the first
     * missing one in constructor order is reported: an object lacking both no and items reports
     * no.
     */
    override fun fromJson(reader: JsonReader): KitchenContent {
        var shopCode: String? = null
        var referenceNo: String? = null
        var no: String? = null
        var serviceType: KitchenContent.ServiceType? = null
        var items: Array<KitchenItem>? = null
        var createdAt: Date? = null
        var pickupAt: Date? = null
        var urgent: Boolean? = null
        reader.beginObject()
        // A repeated key simply overwrites the earlier value, so {"no":"1","no":"2"} yields no =
        // "2".
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 ->
                    shopCode = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'shopCode' was null at ${reader.path}")
                1 ->
                    referenceNo = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'referenceNo' was null at ${reader.path}")
                2 ->
                    no = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'no' was null at ${reader.path}")
                3 ->
                    serviceType = serviceTypeAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'serviceType' was null at ${reader.path}")
                4 ->
                    items = arrayOfKitchenItemAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'items' was null at ${reader.path}")
                5 ->
                    createdAt = dateAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'createdAt' was null at ${reader.path}")
                // An absent pickupAt and a null pickupAt both leave the variable null, which the
                // constructor receives as is.
                6 ->
                    pickupAt = nullableDateAdapter.fromJson(reader)
                7 ->
                    urgent = booleanAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'urgent' was null at ${reader.path}")
                -1 -> {
                    // A name not in options yields -1; both the name and its value must be skipped
                    // so the reader stays aligned on the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // Presence checks below run only after the closing brace is consumed, so every key has had
        // its chance to appear.
        reader.endObject()
        return KitchenContent(
                shopCode = shopCode ?: throw JsonDataException("Required property 'shopCode' missing at ${reader.path}"),
                referenceNo = referenceNo ?: throw JsonDataException("Required property 'referenceNo' missing at ${reader.path}"),
                no = no ?: throw JsonDataException("Required property 'no' missing at ${reader.path}"),
                serviceType = serviceType ?: throw JsonDataException("Required property 'serviceType' missing at ${reader.path}"),
                items = items ?: throw JsonDataException("Required property 'items' missing at ${reader.path}"),
                createdAt = createdAt ?: throw JsonDataException("Required property 'createdAt' missing at ${reader.path}"),
                pickupAt = pickupAt,
                urgent = urgent ?: throw JsonDataException("Required property 'urgent' missing at ${reader.path}"))
    }

    /**
     * Writes every property, including pickupAt, under the same JSON names options uses, in the
     * order shopCode, refNo, no, type, items, createdAt, pickupAt, urgent. A null value is
     * rejected rather than written as JSON null; callers needing that must use a null-safe
     * wrapper.
     */
    override fun toJson(writer: JsonWriter, value: KitchenContent?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("shopCode")
        stringAdapter.toJson(writer, value.shopCode)
        writer.name("refNo")
        stringAdapter.toJson(writer, value.referenceNo)
        writer.name("no")
        stringAdapter.toJson(writer, value.no)
        writer.name("type")
        serviceTypeAdapter.toJson(writer, value.serviceType)
        writer.name("items")
        arrayOfKitchenItemAdapter.toJson(writer, value.items)
        writer.name("createdAt")
        dateAdapter.toJson(writer, value.createdAt)
        writer.name("pickupAt")
        nullableDateAdapter.toJson(writer, value.pickupAt)
        writer.name("urgent")
        booleanAdapter.toJson(writer, value.urgent)
        writer.endObject()
    }

    /**
     * Identifies the adapter in diagnostics by the type it handles.
     */
    override fun toString(): String = "GeneratedJsonAdapter(KitchenContent)"
}
