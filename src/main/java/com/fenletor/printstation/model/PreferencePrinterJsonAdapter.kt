/*
 * Moshi adapter that reads and writes a PreferencePrinter as a JSON object with the keys name,
 * brand, model and target. When reading, each key is matched against options by index. Strings are
 * decoded with stringAdapter and the brand with brandAdapter, so whichever adapter the Moshi
 * instance holds for Brand decides how brand text maps to a value. A null value or a missing key
 * raises JsonDataException, and unknown keys are skipped. When writing, the keys are emitted in
 * the same fixed order.
 */
package com.fenletor.printstation.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class PreferencePrinterJsonAdapter(moshi: Moshi) : JsonAdapter<PreferencePrinter>() {
  /**
   * The order of these names matters, because selectName returns the index of the matching entry
   * and the when branches in fromJson rely on it: 0 is name and 3 is target.
   */
  val options: JsonReader.Options = JsonReader.Options.of("name",
      "brand",
      "model",
      "target")

  /**
   * One String adapter serves name, model and target, and "name" is only the label passed to
   * Moshi.
   */
  val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(),
      "name")

  val brandAdapter: JsonAdapter<PreferencePrinter.Brand> =
      moshi.adapter<PreferencePrinter.Brand>(PreferencePrinter.Brand::class.java, emptySet(),
      "brand")

  override fun fromJson(reader: JsonReader): PreferencePrinter {
    var name: String? = null
    var brand: PreferencePrinter.Brand? = null
    var model: String? = null
    var target: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns -1 for a key that is not in options.
      when (reader.selectName(options)) {
        0 -> name = stringAdapter.fromJson(reader) ?: throw
            JsonDataException("Non-null value 'name' was null at ${reader.path}")
        1 -> brand = brandAdapter.fromJson(reader) ?: throw
            JsonDataException("Non-null value 'brand' was null at ${reader.path}")
        2 -> model = stringAdapter.fromJson(reader) ?: throw
            JsonDataException("Non-null value 'model' was null at ${reader.path}")
        3 -> target = stringAdapter.fromJson(reader) ?: throw
            JsonDataException("Non-null value 'target' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // The fields are checked only after the object ends, so a repeated key keeps its last value
    // and a missing key is reported with the reader's path.
    reader.endObject()
    return PreferencePrinter(
        name = name ?: throw JsonDataException("Required property 'name' missing at ${reader.path}"),
        brand = brand ?: throw JsonDataException("Required property 'brand' missing at ${reader.path}"),
        model = model ?: throw JsonDataException("Required property 'model' missing at ${reader.path}"),
        target = target ?: throw JsonDataException("Required property 'target' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: PreferencePrinter?) {
    if (value == null) {
      // This adapter never writes null itself, so callers that need nullable output must use
      // nullSafe().
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("brand")
    brandAdapter.toJson(writer, value.brand)
    writer.name("model")
    stringAdapter.toJson(writer, value.model)
    writer.name("target")
    stringAdapter.toJson(writer, value.target)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(PreferencePrinter)"
}
