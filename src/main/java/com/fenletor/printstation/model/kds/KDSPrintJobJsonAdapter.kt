/*
 * Converts between a kitchen print job and its JSON object, delegating nested content, log arrays
 * and dates to adapters fetched from Moshi at construction. fromJson collects each known key into
 * a nullable local and builds the job after the object closes. Five properties are required, while
 * logs and the "state" value stored as status may be absent or null. toJson writes all seven keys
 * back under the same names, in a fixed order.
 */
package com.fenletor.printstation.model.kds

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.util.Date

class KDSPrintJobJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KDSPrintJob>() {
  /**
   * Each name's position is the index that the when branches in fromJson match. The key "state"
   * (index 5) is the one that fills the status property.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("_id", "printer", "content",
      "createdAt", "logs", "state", "numOfReprint")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "id")

  private val contentAdapter: JsonAdapter<KDSPrintJobContent> =
      moshi.adapter<KDSPrintJobContent>(KDSPrintJobContent::class.java, emptySet(), "content")

  private val dateAdapter: JsonAdapter<Date> = moshi.adapter<Date>(Date::class.java, emptySet(),
      "createdAt")

  private val logsAdapter: JsonAdapter<Array<KDSPrintJobLog>> =
      moshi.adapter<Array<KDSPrintJobLog>>(Types.arrayOf(KDSPrintJobLog::class.java), emptySet(),
      "logs")

  /**
   * The boxed Integer type is requested so that this adapter is typed Int? and can carry a missing
   * or null state, unlike intAdapter, which is used for numOfReprint.
   */
  private val statusAdapter: JsonAdapter<Int?> = moshi.adapter<Int?>(Int::class.javaObjectType,
      emptySet(), "status")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(),
      "numOfReprint")

  override fun fromJson(reader: JsonReader): KDSPrintJob {
    var id: String? = null
    var printer: String? = null
    var content: KDSPrintJobContent? = null
    var createdAt: Date? = null
    var logs: Array<KDSPrintJobLog>? = null
    var status: Int? = null
    var numOfReprint: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> id = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'id' was null at ${reader.path}")
        1 -> printer = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'printer' was null at ${reader.path}")
        2 -> content = contentAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'content' was null at ${reader.path}")
        3 -> createdAt = dateAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'createdAt' was null at ${reader.path}")
        // logs and status take no null check. An absent key and an explicit JSON null therefore
        // both leave them null, and the job still builds.
        4 -> logs = logsAdapter.fromJson(reader)
        5 -> status = statusAdapter.fromJson(reader)
        6 -> numOfReprint = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'numOfReprint' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // selectName does not consume an unmatched name, so skipName reads it first and
          // skipValue discards its value, whatever its type.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For example, {"_id":"j","printer":"p","content":{...},"createdAt":...,"numOfReprint":0}
    // builds a job with logs and status null. Dropping numOfReprint throws instead.
    return KDSPrintJob(
        id = id ?: throw JsonDataException("Required property 'id' missing at ${reader.path}"),
        printer = printer ?: throw JsonDataException("Required property 'printer' missing at ${reader.path}"),
        content = content ?: throw JsonDataException("Required property 'content' missing at ${reader.path}"),
        createdAt = createdAt ?: throw JsonDataException("Required property 'createdAt' missing at ${reader.path}"),
        logs = logs,
        status = status,
        numOfReprint = numOfReprint ?: throw JsonDataException("Required property 'numOfReprint' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: KDSPrintJob?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("_id")
    stringAdapter.toJson(writer, value.id)
    writer.name("printer")
    stringAdapter.toJson(writer, value.printer)
    writer.name("content")
    contentAdapter.toJson(writer, value.content)
    writer.name("createdAt")
    dateAdapter.toJson(writer, value.createdAt)
    // The "logs" and "state" keys are written even when their values are null, and the child
    // adapters decide how a null is encoded.
    writer.name("logs")
    logsAdapter.toJson(writer, value.logs)
    writer.name("state")
    statusAdapter.toJson(writer, value.status)
    writer.name("numOfReprint")
    intAdapter.toJson(writer, value.numOfReprint)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(KDSPrintJob)"
}
