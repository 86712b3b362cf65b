/*
 * Converts KDSPrintJobContent to and from a JSON object with Moshi, where several JSON keys differ
 * from the property names, such as "_id" for id and "refNo" for referenceNo. The constructor looks
 * up one delegate adapter per value type once, and both directions reuse them. fromJson collects
 * each field into a local nullable variable while scanning the object, then checks that every
 * field except pickupAt was present before building the result; toJson writes all thirteen keys in
 * a fixed order.
 */
package com.fenletor.printstation.model.kds

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.util.Date

/**
 * The delegate adapters are resolved here, so a Moshi instance that cannot supply an adapter for
 * Date, KDSPrintJobItem or KDSPrintJobContent.Type makes construction fail rather than the first
 * parse.
 */
class KDSPrintJobContentJsonAdapter(
    moshi: Moshi
) : JsonAdapter<KDSPrintJobContent>() {

    /**
     * selectName returns the position of the matched key in this list, so the when branches in
     * fromJson depend on this order: "items" is 6 and "pickupAt" is 12, and inserting a name
     * shifts every later index.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("_id", "refNo", "no",
        "shopCode", "urgent", "state", "items", "type", "isVoid", "isTableOrder", "showRefNo",
        "createdAt", "pickupAt")

    /**
     * One String adapter serves _id, refNo, no, shopCode and state; the trailing name is passed to
     * Moshi's lookup and does not decide which key is read.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "id")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
        "urgent")

    private val arrayOfKDSPrintJobItemAdapter: JsonAdapter<Array<KDSPrintJobItem>> =
        moshi.adapter(Types.arrayOf(KDSPrintJobItem::class.java), emptySet(), "items")

    private val typeAdapter: JsonAdapter<KDSPrintJobContent.Type> =
        moshi.adapter(KDSPrintJobContent.Type::class.java, emptySet(), "type")

    private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(),
        "createdAt")

    /**
     * Same Date lookup as dateAdapter, typed as nullable because pickupAt is the only field
     * allowed to be absent or null.
     */
    private val nullableDateAdapter: JsonAdapter<Date?> = moshi.adapter(Date::class.java,
        emptySet(), "pickupAt")

    /**
     * Each branch for a required field throws as soon as it decodes a JSON null, so {"urgent":
     * null} fails at once with path $.urgent instead of reaching the checks after the loop.
     */
    override fun fromJson(reader: JsonReader): KDSPrintJobContent {
        var id: String? = null
        var referenceNo: String? = null
        var no: String? = null
        var shopCode: String? = null
        var urgent: Boolean? = null
        var state: String? = null
        var items: Array<KDSPrintJobItem>? = null
        var type: KDSPrintJobContent.Type? = null
        var isVoid: Boolean? = null
        var isTableOrder: Boolean? = null
        var showRefNo: Boolean? = null
        var createdAt: Date? = null
        var pickupAt: Date? = null

        reader.beginObject()
        // If a key repeats, the later value overwrites the earlier one in its local variable.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    id = stringAdapter.fromJson(reader)
                    if (id == null) {
                        throw JsonDataException("Non-null value 'id' was null at " + reader.path)
                    }
                }
                1 -> {
                    referenceNo = stringAdapter.fromJson(reader)
                    if (referenceNo == null) {
                        throw JsonDataException("Non-null value 'referenceNo' was null at " + reader.path)
                    }
                }
                2 -> {
                    no = stringAdapter.fromJson(reader)
                    if (no == null) {
                        throw JsonDataException("Non-null value 'no' was null at " + reader.path)
                    }
                }
                3 -> {
                    shopCode = stringAdapter.fromJson(reader)
                    if (shopCode == null) {
                        throw JsonDataException("Non-null value 'shopCode' was null at " + reader.path)
                    }
                }
                4 -> {
                    urgent = booleanAdapter.fromJson(reader)
                    if (urgent == null) {
                        throw JsonDataException("Non-null value 'urgent' was null at " + reader.path)
                    }
                }
                5 -> {
                    state = stringAdapter.fromJson(reader)
                    if (state == null) {
                        throw JsonDataException("Non-null value 'state' was null at " + reader.path)
                    }
                }
                6 -> {
                    items = arrayOfKDSPrintJobItemAdapter.fromJson(reader)
                    if (items == null) {
                        throw JsonDataException("Non-null value 'items' was null at " + reader.path)
                    }
                }
                7 -> {
                    type = typeAdapter.fromJson(reader)
                    if (type == null) {
                        throw JsonDataException("Non-null value 'type' was null at " + reader.path)
                    }
                }
                8 -> {
                    isVoid = booleanAdapter.fromJson(reader)
                    if (isVoid == null) {
                        throw JsonDataException("Non-null value 'isVoid' was null at " + reader.path)
                    }
                }
                9 -> {
                    isTableOrder = booleanAdapter.fromJson(reader)
                    if (isTableOrder == null) {
                        throw JsonDataException("Non-null value 'isTableOrder' was null at " + reader.path)
                    }
                }
                10 -> {
                    showRefNo = booleanAdapter.fromJson(reader)
                    if (showRefNo == null) {
                        throw JsonDataException("Non-null value 'showRefNo' was null at " + reader.path)
                    }
                }
                11 -> {
                    createdAt = dateAdapter.fromJson(reader)
                    if (createdAt == null) {
                        throw JsonDataException("Non-null value 'createdAt' was null at " + reader.path)
                    }
                }
                // No null check here, so a JSON null and a missing key both leave pickupAt null.
                12 -> pickupAt = nullableDateAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // For -1 the name has not been consumed yet, so it is skipped before its
                    // value; an unknown entry such as "extra": [1, 2] is dropped whole.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // These checks catch keys that never appeared. Because endObject has already run, the path
        // names the enclosing object, for example $ for a top-level object missing createdAt,
        // rather than the field itself.
        if (id == null) {
            throw JsonDataException("Required property 'id' missing at " + reader.path)
        }
        if (referenceNo == null) {
            throw JsonDataException("Required property 'referenceNo' missing at " + reader.path)
        }
        if (no == null) {
            throw JsonDataException("Required property 'no' missing at " + reader.path)
        }
        if (shopCode == null) {
            throw JsonDataException("Required property 'shopCode' missing at " + reader.path)
        }
        if (urgent == null) {
            throw JsonDataException("Required property 'urgent' missing at " + reader.path)
        }
        if (state == null) {
            throw JsonDataException("Required property 'state' missing at " + reader.path)
        }
        if (items == null) {
            throw JsonDataException("Required property 'items' missing at " + reader.path)
        }
        if (type == null) {
            throw JsonDataException("Required property 'type' missing at " + reader.path)
        }
        if (isVoid == null) {
            throw JsonDataException("Required property 'isVoid' missing at " + reader.path)
        }
        if (isTableOrder == null) {
            throw JsonDataException("Required property 'isTableOrder' missing at " + reader.path)
        }
        if (showRefNo == null) {
            throw JsonDataException("Required property 'showRefNo' missing at " + reader.path)
        }
        if (createdAt == null) {
            throw JsonDataException("Required property 'createdAt' missing at " + reader.path)
        }

        // By here smart casts treat every required local as non-null, so the constructor receives
        // plain values and pickupAt passes through as possibly null.
        return KDSPrintJobContent(
            id = id,
            referenceNo = referenceNo,
            no = no,
            shopCode = shopCode,
            urgent = urgent,
            state = state,
            items = items,
            type = type,
            isVoid = isVoid,
            isTableOrder = isTableOrder,
            showRefNo = showRefNo,
            createdAt = createdAt,
            pickupAt = pickupAt
        )
    }

    /**
     * A null value is refused instead of being written as JSON null; a caller that needs null
     * support must wrap this adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: KDSPrintJobContent?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        // Keys are written under their JSON names in the same order as the options list, so
        // fromJson accepts the same key set this method produces.
        writer.beginObject()
        writer.name("_id")
        stringAdapter.toJson(writer, value.id)
        writer.name("refNo")
        stringAdapter.toJson(writer, value.referenceNo)
        writer.name("no")
        stringAdapter.toJson(writer, value.no)
        writer.name("shopCode")
        stringAdapter.toJson(writer, value.shopCode)
        writer.name("urgent")
        booleanAdapter.toJson(writer, value.urgent)
        writer.name("state")
        stringAdapter.toJson(writer, value.state)
        writer.name("items")
        arrayOfKDSPrintJobItemAdapter.toJson(writer, value.items)
        writer.name("type")
        typeAdapter.toJson(writer, value.type)
        writer.name("isVoid")
        booleanAdapter.toJson(writer, value.isVoid)
        writer.name("isTableOrder")
        booleanAdapter.toJson(writer, value.isTableOrder)
        writer.name("showRefNo")
        booleanAdapter.toJson(writer, value.showRefNo)
        writer.name("createdAt")
        dateAdapter.toJson(writer, value.createdAt)
        writer.name("pickupAt")
        // pickupAt may be null here and is handed to the nullable Date adapter as is.
        nullableDateAdapter.toJson(writer, value.pickupAt)
        writer.endObject()
    }

    /**
     * Fixed label returned when Moshi or a debugger prints this adapter.
     */
    override fun toString(): String {
        return "GeneratedJsonAdapter(KDSPrintJobContent)"
    }
}
