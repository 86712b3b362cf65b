/*
 * Converts AppInformation to and from JSON, mapping the keys product, code, name, filePath and
 * file onto the Kotlin fields. One string adapter serves all three string fields, and the version
 * code goes through whatever adapter Moshi has for IntString-qualified ints. The nested file
 * object is handed to Moshi's ApkInformation adapter. fromJson gathers the fields in any order
 * into nullable locals, skips unknown keys and then requires all five to be present. toJson writes
 * them in the fixed order of the options list.
 */
package com.fenletor.printstation.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.fenletor.printstation.model.adapter.IntString

class AppInformationJsonAdapter(moshi: Moshi) : JsonAdapter<AppInformation>() {

    /**
     * The JSON key name holds the version name, while the Kotlin field name comes from product;
     * branch 2 in fromJson depends on this position.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("product", "code", "name", "filePath", "file")
    /**
     * Shared by name, versionName and downloadPath; the third argument only names the field in
     * Moshi's lookup error messages.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "name")
    // The qualifier on this field is looked up by name to pick the IntString adapter.
    @field:IntString
    private val intAtIntStringAdapter: JsonAdapter<Int> = moshi.adapter(
        Int::class.javaPrimitiveType!!,
        Types.getFieldJsonQualifierAnnotations(AppInformationJsonAdapter::class.java, "intAtIntStringAdapter"),
        "versionCode"
    )
    /**
     * Delegates the nested file object to the adapter that this Moshi instance provides for
     * ApkInformation.
     */
    private val apkInformationAdapter: JsonAdapter<ApkInformation> = moshi.adapter(ApkInformation::class.java, emptySet(), "apk")

    override fun fromJson(reader: JsonReader): AppInformation {
        var name: String? = null
        var versionCode: Int? = null
        var versionName: String? = null
        var downloadPath: String? = null
        var apk: ApkInformation? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    name = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'name' was null at ${reader.path}")
                }
                1 -> {
                    // Parsing of the code value is left to the IntString-qualified adapter, and a
                    // null it returns is still rejected here.
                    versionCode = intAtIntStringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'versionCode' was null at ${reader.path}")
                }
                2 -> {
                    versionName = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'versionName' was null at ${reader.path}")
                }
                3 -> {
                    downloadPath = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'downloadPath' was null at ${reader.path}")
                }
                4 -> {
                    // The nested adapter consumes the whole file object, so a key missing inside
                    // it throws from there, with a reader path under file.
                    apk = apkInformationAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'apk' was null at ${reader.path}")
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // All five keys are required; an object lacking only file, for example, gets through the
        // loop and fails on the last check.
        if (name == null) throw JsonDataException("Required property 'name' missing at ${reader.path}")
        if (versionCode == null) throw JsonDataException("Required property 'versionCode' missing at ${reader.path}")
        if (versionName == null) throw JsonDataException("Required property 'versionName' missing at ${reader.path}")
        if (downloadPath == null) throw JsonDataException("Required property 'downloadPath' missing at ${reader.path}")
        if (apk == null) throw JsonDataException("Required property 'apk' missing at ${reader.path}")

        return AppInformation(name, versionCode, versionName, downloadPath, apk)
    }

    override fun toJson(writer: JsonWriter, value: AppInformation?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("product")
        stringAdapter.toJson(writer, value.name)

        writer.name("code")
        // Written through the same qualified adapter that fromJson uses, so code takes the form
        // that adapter produces rather than a plain int.
        intAtIntStringAdapter.toJson(writer, value.versionCode)

        writer.name("name")
        stringAdapter.toJson(writer, value.versionName)

        writer.name("filePath")
        stringAdapter.toJson(writer, value.downloadPath)

        writer.name("file")
        // The nested object is written by the ApkInformation adapter, which throws if given null,
        // so apk must always be set.
        apkInformationAdapter.toJson(writer, value.apk)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(AppInformation)"
}
