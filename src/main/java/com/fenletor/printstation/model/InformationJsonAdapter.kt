/*
 * Moshi adapter that converts Information to and from a JSON object whose one recognised key,
 * "appVersion", holds the app information. That value is read and written by an AppInformation
 * adapter taken from the supplied Moshi. Reading skips every other key, and writing always emits
 * that key.
 */
package com.fenletor.printstation.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class InformationJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Information>() {
  private val options: JsonReader.Options = JsonReader.Options.of("appVersion")

  private val appInformationAdapter: JsonAdapter<AppInformation?> = moshi.adapter(AppInformation::class.java, emptySet(), "app")

  public override fun fromJson(reader: JsonReader): Information {
    var app: AppInformation? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the index of the matched name in options, so 0 means "appVersion". The
      // result -1 means no match, and both the name and its value must be skipped to leave the
      // reader on the next key.
      when (reader.selectName(options)) {
        0 -> app = appInformationAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return Information(
      app = app
    )
  }

  public override fun toJson(writer: JsonWriter, value: Information?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("appVersion")
    appInformationAdapter.toJson(writer, value.app)
    writer.endObject()
  }

  public override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("Information").append(')') }
}
