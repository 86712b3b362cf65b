/*
 * Converts between a kitchen print job item and its JSON object in both directions, with a
 * hand-written Moshi adapter. fromJson walks the object once, fills one nullable local per known
 * key, and builds the item only after the object closes, so key order in the input does not
 * matter. toJson writes the same twelve keys in a fixed order. Both directions use the same JSON
 * names, so "_id", "qty" and "order" round-trip to id, quantity and orderId. Child adapters are
 * fetched from the Moshi instance once, at construction, and reused on every call.
 */
package com.fenletor.printstation.model.kds

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.util.Date

class KDSPrintJobItemJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KDSPrintJobItem>() {
  /**
   * The position of each name here is the index that selectName returns and that the when branches
   * in fromJson match on, so inserting or reordering a name means renumbering those branches too.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("_id", "code", "name", "qty",
      "departmentCode", "printer", "order", "createdAt", "state", "remarks", "highlight", "indent")

  /**
   * One string adapter serves every String property (id, code, name, departmentCode, printer,
   * orderId and state), and intAdapter likewise serves both quantity and indent.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "id")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(),
      "quantity")

  private val dateAdapter: JsonAdapter<Date> = moshi.adapter<Date>(Date::class.java, emptySet(),
      "createdAt")

  private val arrayOfStringAdapter: JsonAdapter<Array<String>> =
      moshi.adapter<Array<String>>(Types.arrayOf(String::class.java), emptySet(), "remarks")

  private val highlightAdapter: JsonAdapter<Highlight> = moshi.adapter<Highlight>(Highlight::class.java,
      emptySet(), "highlight")

  /**
   * A key that appears twice keeps its last value, because each branch simply reassigns its local.
   * An explicit JSON null for any known key fails at once, naming the reader path.
   */
  override fun fromJson(reader: JsonReader): KDSPrintJobItem {
    var id: String? = null
    var code: String? = null
    var name: String? = null
    var quantity: Int? = null
    var departmentCode: String? = null
    var printer: String? = null
    var orderId: String? = null
    var createdAt: Date? = null
    var state: String? = null
    var remarks: Array<String>? = null
    var highlight: Highlight? = null
    var indent: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> id = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'id' was null at ${reader.path}")
        1 -> code = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'code' was null at ${reader.path}")
        2 -> name = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'name' was null at ${reader.path}")
        3 -> quantity = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'quantity' was null at ${reader.path}")
        4 -> departmentCode = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'departmentCode' was null at ${reader.path}")
        5 -> printer = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'printer' was null at ${reader.path}")
        6 -> orderId = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'orderId' was null at ${reader.path}")
        7 -> createdAt = dateAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'createdAt' was null at ${reader.path}")
        8 -> state = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'state' was null at ${reader.path}")
        9 -> remarks = arrayOfStringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'remarks' was null at ${reader.path}")
        10 -> highlight = highlightAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'highlight' was null at ${reader.path}")
        // Example: {"_id":"a","indent":null} throws here with the path of the indent value, before
        // any check for missing keys.
        11 -> indent = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'indent' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // selectName leaves an unmatched name unread, so skipName consumes it first. skipValue
          // then discards its value of any type, including nested objects or arrays, so extra keys
          // never fail parsing.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // All twelve properties are required, so an object that omits any key, for example one with no
    // "highlight", throws for the first missing property in this argument order.
    return KDSPrintJobItem(
        id = id ?: throw JsonDataException("Required property 'id' missing at ${reader.path}"),
        code = code ?: throw JsonDataException("Required property 'code' missing at ${reader.path}"),
        name = name ?: throw JsonDataException("Required property 'name' missing at ${reader.path}"),
        quantity = quantity ?: throw JsonDataException("Required property 'quantity' missing at ${reader.path}"),
        departmentCode = departmentCode ?: throw JsonDataException("Required property 'departmentCode' missing at ${reader.path}"),
        printer = printer ?: throw JsonDataException("Required property 'printer' missing at ${reader.path}"),
        orderId = orderId ?: throw JsonDataException("Required property 'orderId' missing at ${reader.path}"),
        createdAt = createdAt ?: throw JsonDataException("Required property 'createdAt' missing at ${reader.path}"),
        state = state ?: throw JsonDataException("Required property 'state' missing at ${reader.path}"),
        remarks = remarks ?: throw JsonDataException("Required property 'remarks' missing at ${reader.path}"),
        highlight = highlight ?: throw JsonDataException("Required property 'highlight' missing at ${reader.path}"),
        indent = indent ?: throw JsonDataException("Required property 'indent' missing at ${reader.path}")
    )
  }

  /**
   * Writing a null item throws instead of emitting JSON null. Callers that need nulls must use the
   * nullSafe wrapper the message names.
   */
  override fun toJson(writer: JsonWriter, value: KDSPrintJobItem?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("_id")
    stringAdapter.toJson(writer, value.id)
    writer.name("code")
    stringAdapter.toJson(writer, value.code)
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("qty")
    intAdapter.toJson(writer, value.quantity)
    writer.name("departmentCode")
    stringAdapter.toJson(writer, value.departmentCode)
    writer.name("printer")
    stringAdapter.toJson(writer, value.printer)
    writer.name("order")
    stringAdapter.toJson(writer, value.orderId)
    writer.name("createdAt")
    dateAdapter.toJson(writer, value.createdAt)
    writer.name("state")
    stringAdapter.toJson(writer, value.state)
    writer.name("remarks")
    arrayOfStringAdapter.toJson(writer, value.remarks)
    writer.name("highlight")
    highlightAdapter.toJson(writer, value.highlight)
    writer.name("indent")
    intAdapter.toJson(writer, value.indent)
    writer.endObject()
  }

  /**
   * Only a label, used when the adapter is printed or logged.
   */
  override fun toString(): String = "GeneratedJsonAdapter(KDSPrintJobItem)"
}
